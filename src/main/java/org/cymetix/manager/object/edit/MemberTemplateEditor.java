/*
 * Combines a Pattern3D sidebar editor and a weight spinner into one template editor whose factoid
 * value is a MemberTemplate built from both. Edits in either child reach fireDataChanged, which
 * notifies the one listener given to addDataEditListener. In-map editing, the in-map editor itself
 * and the toolbar tools all come from the pattern editor.
 */
package org.cymetix.manager.object.edit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.cymetix.api.data.MemberTemplate;
import org.cymetix.api.data.element3d.ExternalConditions;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.manager.display.DisplayPosition;

/**
 * Composite editor for a Pattern3D plus a positive relative weight.
 */
final class MemberTemplateEditor extends TemplateFactoidEditor {

    private final Pattern3DSidebarEditor patternEditor;
    /**
     * Minimum 1, step 1, starting at 1 or at the initial value's weight, so the weight is always a
     * positive int.
     */
    private final JSpinner weightEditor = new JSpinner(new SpinnerNumberModel(1, 1, Integer.MAX_VALUE, 1));
    /**
     * Holds a single listener, so each call to addDataEditListener replaces the previous one
     * rather than adding to it.
     */
    private ChangeListener dataChangeListener;

    MemberTemplateEditor(
        RRObject parent,
        DisplayPosition dp,
        Relationship.Pattern3DConstraints constraints,
        MemberTemplate initialValue
    ) {
        super(new BorderLayout(0, 6));

        this.setOpaque(false);

        this.patternEditor = new Pattern3DSidebarEditor(parent, dp)
            .constraints(constraints);

        // External conditions are set only when both parent and dp are given; a parent with no
        // subtype passes a null subtype.
        if (parent != null && dp != null) {
            this.patternEditor.externalConditions(new ExternalConditions()
                .type(parent.type().shortName())
                .subtype(parent.subtype() == null ? null : parent.subtype().shortName())
                .date(dp.getCalendarDate()));
        }

        // Starts from the initial template when there is one, otherwise from a new pattern built
        // for the constraints; the weight stays at 1 unless an initial value is given.
        this.patternEditor.pattern3D(initialValue != null && initialValue.template != null
            ? initialValue.template
            : Pattern3DValidator.newPatternFor(constraints));
        if (initialValue != null) {
            this.weightEditor.setValue(initialValue.relativeWeight);
        }
        // Forwards pattern edits so a single listener hears about changes to either the pattern or
        // the weight.
        this.patternEditor.addDataEditListener(event -> {
            this.fireDataChanged();
        });
        this.add(this.patternEditor, BorderLayout.CENTER);

        JPanel weightPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 6, 0));

        weightPanel.setOpaque(false);
        weightPanel.add(new JLabel("Relative weight:"));
        weightPanel.add(this.weightEditor);
        this.weightEditor.addChangeListener(event -> {
            this.fireDataChanged();
        });
        this.add(weightPanel, BorderLayout.SOUTH);
    }

    @Override
    String factoidValue() {
        // Reads both children at call time; the cast works because the spinner model was built
        // from int arguments and holds Integer values.
        return new MemberTemplate(
            this.patternEditor.pattern3D(),
            ((Integer)this.weightEditor.getValue()).intValue()
        ).toFactoidFormat();
    }

    @Override
    void setTemplateEditable(boolean editable) {
        // Locks or unlocks both parts together, so the pattern and the weight are never editable
        // separately.
        this.patternEditor.setEditable(editable);
        this.weightEditor.setEnabled(editable);
    }

    @Override
    void addDataEditListener(ChangeListener listener) {
        this.dataChangeListener = listener;
    }

    /**
     * Does nothing until a listener is registered, so edits made before then go unreported.
     */
    private void fireDataChanged() {
        if (this.dataChangeListener != null) {
            this.dataChangeListener.stateChanged(new ChangeEvent(this));
        }
    }

    @Override
    public boolean isShowingInMapEditor() {
        return this.patternEditor.isShowingInMapEditor();
    }

    @Override
    public void setShowingInMapEditor(boolean showingInMapEditor) {
        this.patternEditor.setShowingInMapEditor(showingInMapEditor);
    }

    @Override
    public void addInMapEditorListener(ChangeListener listener) {
        this.patternEditor.addInMapEditorListener(listener);
    }

    @Override
    public InMapEditor getInMapEditor() {
        return this.patternEditor.getInMapEditor();
    }

    @Override
    public List<Component> getToolbarTools() {
        return this.patternEditor.getToolbarTools();
    }
}
