/*
 * Edits the cells of an outline table that shows a data layout, choosing one reusable editor
 * component per edit from the row's tree node. The constructor fills every combo box once, and
 * each box ends editing when its selection changes, so one pick commits the value.
 * getTableCellEditorComponent stores the chosen component in jActive, and getCellEditorValue reads
 * the result back from whichever component that is. The two calls therefore belong to the same
 * edit and must come in that order. The choice of component depends on the row's reflected Field
 * type, or on the node itself when there is no Field.
 */
package org.cymetix.manager.resource.layout.edit;

import java.awt.Component;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.DefaultMutableTreeNode;

import org.netbeans.swing.outline.OutlineModel;
import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.agent.Proposal;
import org.cymetix.api.data.Citation;
import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.object.view.list.CitationCellRenderer;
import org.cymetix.manager.object.view.list.TypeCellRenderer;
import org.cymetix.manager.resource.layout.DataLayout;

/**
 * ❗❗❗❗❗️This class is deprecated.
 * <b>For editing DataLayout elements</b>
 */
@Deprecated
public class RecordFieldCellEditor_old extends AbstractCellEditor implements TableCellEditor{
    /**
     * Queried at column 0 to find the tree node of the row being edited.
     */
    private final OutlineModel model;
    private final DataLayout layout;

    JComboBox jBooleanComboBox = new JComboBox();
    JComboBox jTypeComboBox = new JComboBox();
    JComboBox jCitationComboBox = new JComboBox();
    JComboBox jLabelComboBox = new JComboBox();
    JComboBox jLabelDateComboBox = new JComboBox();
    JComboBox jVerbComboBox = new JComboBox();
    JComboBox jFieldTypeComboBox = new JComboBox();
    JTextField jStringTextField = new JTextField();
    /**
     * Component returned by the last getTableCellEditorComponent call; getCellEditorValue picks
     * its result by identity against it, and it is null when a button click handled the cell.
     */
    private JComponent jActive = null;

    public RecordFieldCellEditor_old(OutlineModel model, DataLayout layout) {
        this.model = model;
        this.layout = layout;

        jBooleanComboBox.addItem(Boolean.TRUE);
        jBooleanComboBox.addItem(Boolean.FALSE);
        jBooleanComboBox.addItemListener(e -> stopCellEditing());

        DefaultComboBoxModel jTypeBoxModel = new DefaultComboBoxModel();
        // The type list is read once here, so types added to the directory later do not show up in
        // this editor.
        Directory.ObjectTypes.getAllInAlphabeticOrder().forEach(type -> jTypeBoxModel.addElement(type));
        jTypeComboBox.setModel(jTypeBoxModel);
        jTypeComboBox.setRenderer(new TypeCellRenderer());
        jTypeComboBox.addItemListener(e -> stopCellEditing());

        DefaultComboBoxModel jVerbComboBoxModel = new DefaultComboBoxModel();
        // One entry per Verb constant, in declaration order.
        Arrays.asList(Proposal.Verb.values()).forEach(verb -> jVerbComboBoxModel.addElement(verb));
        jVerbComboBox.setModel(jVerbComboBoxModel);
        jVerbComboBox.addItemListener(e -> stopCellEditing());

        DefaultComboBoxModel jCitationBoxModel = new DefaultComboBoxModel();
        // Two fixed citations come first, then a JSeparator added as a model element, then
        // "Wikipedia", then the rest of the current world's citation database.
        jCitationBoxModel.addElement(Citation.lookup("General Knowledge"));
        jCitationBoxModel.addElement(Citation.lookup("Educated Guess"));
        jCitationBoxModel.addElement(new JSeparator());
        jCitationBoxModel.addElement(Citation.lookup("Wikipedia"));
        for (Citation c : Directory.getCurrentWorld().citationDatabase().getAll()) {
            // Skips the citations already placed above by their cite text, and also leaves out
            // "Constructor", so each shown citation appears once.
            if(!c.cite.equals("General Knowledge") && !c.cite.equals("Educated Guess")
                    && !c.cite.equals("Constructor") && !c.cite.equals("Wikipedia")) {
                jCitationBoxModel.addElement(c);
            }
        }
        jCitationComboBox.setModel(jCitationBoxModel);
        jCitationComboBox.setRenderer(new CitationCellRenderer());
        jCitationComboBox.addItemListener(e -> stopCellEditing());


        jLabelComboBox.setRenderer(new RecordCellRenderer_old());
        jLabelComboBox.addItemListener(e -> stopCellEditing());

        jLabelDateComboBox.setRenderer(new RecordCellRenderer_old());
        jLabelDateComboBox.addItemListener(e -> stopCellEditing());

        DefaultComboBoxModel jFieldTypeComboBoxModel = new DefaultComboBoxModel();
        // Choices are DataLayout's public member classes, which getClasses returns, kept only when
        // they carry the WhenToUse annotation.
        Arrays.stream(DataLayout.class.getClasses())
                .filter(c -> c.isAnnotationPresent(MetaDataAnnotations.WhenToUse.class))
                .forEach(c -> jFieldTypeComboBoxModel.addElement(c));
        jFieldTypeComboBox.setModel(jFieldTypeComboBoxModel);
        jFieldTypeComboBox.setRenderer(new RecordCellRenderer_old());
        jFieldTypeComboBox.addItemListener(e -> stopCellEditing());
        // Both an item and an action listener end editing, so a single choice can call
        // stopCellEditing more than once.
        jFieldTypeComboBox.addActionListener(e -> stopCellEditing());

        // Pressing Enter in the text field commits its text.
        jStringTextField.addActionListener(e -> stopCellEditing());
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object initialValue, boolean isSelected, int row, int column) {
        // Column 0 holds a DefaultMutableTreeNode; its user object is a reflected Field for
        // property rows and another object, such as a DraftField or a JButton, for other rows.
        Field field = null;
        Object node = model.getValueAt(row,0);
        if(node != null && node instanceof DefaultMutableTreeNode) {
            node = ((DefaultMutableTreeNode) node).getUserObject();
            if(node instanceof Field)
                field = (Field) node;
        }

        // A button value opens the field-type chooser for a draft field row; for any other row the
        // button itself becomes the editor.
        if (initialValue instanceof JButton) {
            JButton jButton = (JButton) initialValue;
            if(node instanceof DataLayout.DraftField) {
                // invokeLater opens the popup only after the table has installed and shown the
                // returned combo box.
                SwingUtilities.invokeLater(() -> jFieldTypeComboBox.showPopup());
                this.jActive = (JComponent) jFieldTypeComboBox;
            } else
                this.jActive = jButton;
        } else if (field == null) {
            if(node instanceof DataLayout.DraftField) {
                SwingUtilities.invokeLater(() -> jFieldTypeComboBox.showPopup());
                this.jActive = (JComponent) jFieldTypeComboBox;
            } else if(node instanceof JButton) {
                ((JButton) node).doClick();
                this.jActive = null;
            } else {
                // initialValue must be non-null here, since toString is called on it.
                jStringTextField.setText(initialValue.toString());
                this.jActive = (JComponent) jStringTextField;
            }
        } else if (field.getType() == Boolean.class || field.getType() == boolean.class) {
            // The value is unboxed, so it must be a Boolean for boolean fields.
            jBooleanComboBox.setSelectedItem(((Boolean) initialValue) ? Boolean.TRUE : Boolean.FALSE);
            this.jActive = (JComponent) jBooleanComboBox;
        }
        else if (field.getType() == Citation.class) {
            jCitationComboBox.setSelectedItem(initialValue);
            this.jActive = (JComponent) jCitationComboBox;
        }
        else if(field.getType() == Class.class && field.toGenericString().contains(RRObjectType.class.getName())) {
            if (initialValue != null) {
                try {
                    // Reads the class's public static TYPE field to find the item to select; any
                    // failure keeps the box's previous selection.
                    RRObjectType type = (RRObjectType) ((Class) initialValue).getField("TYPE").get(null);
                    jTypeComboBox.setSelectedItem(type);
                } catch (Exception e) {}
            }
            this.jActive = (JComponent) jTypeComboBox;
        } else if (field.getType() == Proposal.Verb.class) {
            jVerbComboBox.setSelectedItem(initialValue);
            this.jActive = (JComponent) jVerbComboBox;
        } else {
            jStringTextField.setText(initialValue.toString());
            // Text starting with "<grey>" counts as a placeholder, so the field opens empty
            // instead of showing it.
            if(initialValue.toString().startsWith("<grey>"))
                jStringTextField.setText("");
            this.jActive = (JComponent) jStringTextField;
        }
        return jActive;
    }

    @Override
    public boolean stopCellEditing() {
        return super.stopCellEditing();
    }

    @Override
    public Object getCellEditorValue() {
        if(jActive == jStringTextField)
            return jStringTextField.getText();
        if(jActive == jBooleanComboBox)
            return jBooleanComboBox.getSelectedItem();
        // Returns the runtime class of the selected type object, not the object, because the
        // edited field holds a Class.
        if(jActive == jTypeComboBox)
            return jTypeComboBox.getSelectedItem().getClass();
        if(jActive == jCitationComboBox)
            return jCitationComboBox.getSelectedItem();
        if(jActive == jVerbComboBox)
            return jVerbComboBox.getSelectedItem();
        if(jActive == jFieldTypeComboBox)
            return jFieldTypeComboBox.getSelectedItem();

        // Reached when a button click handled the cell and no editor component is active.
        return null;
    }
}
