/*
 * Sidebar for a multi-object map selection, driven by a FactoidMultiInMapEditor that holds one
 * primary object plus the other selected objects. The heading counts all of them and updates
 * through a selection listener. The add-event, add-exists, add-color buttons and each
 * relationship's add actions build a FactoidEditorSidebar over the primary object and the current
 * selection, then swap it in as the sidebar pane. The paste button applies the clipboard's factoid
 * to every distinct object, and its enabled state follows the clipboard through a listener
 * registered in addNotify and removed in removeNotify. The close button only notifies a single
 * close listener.
 */
package org.cymetix.manager.object.view;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.cymetix.api.object.RRObject;
import org.cymetix.manager.object.action.PasteFactoidAction;
import org.cymetix.manager.object.edit.ExistsDataEditor;
import org.cymetix.manager.object.edit.FactoidEditorSidebar;
import org.cymetix.manager.object.edit.FactoidMultiInMapEditor;
import org.cymetix.manager.object.edit.FactoidMultiSelectionAssistant;
import org.cymetix.manager.sidebar.SidebarEvent;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.sidebar.layout.TwoRowSubPanel;
import org.cymetix.manager.util.Clipboard;
import org.cymetix.manager.util.UIReference;
import org.cymetix.model.demography.Person;
import org.cymetix.model.demography.Population;

/**
 * This is the sidebar displayed when several objects are selected on the map. It offers adding
 * factoids to all selected objects at once.
 */
public class ObjectMultiSidebar extends JPanel {

    /**
     * initComponents must run first because it creates the label and buttons configured below; the
     * placeholder text and icon it sets are overwritten here. The count adds one for the primary
     * object, so three selected objects show "4" followed by the type's plural name.
     */
    public ObjectMultiSidebar(FactoidMultiInMapEditor selector) {
        initComponents();
        this.jInMapMultiSelector = selector;
        jNameLabel.setText((1 + selector.getSelectionCount()) + " " +  selector.getObject().type().pluralName());
        jNameLabel.setFont(new java.awt.Font("Helvetica", java.awt.Font.BOLD, 18));

        jNameLabel.setIcon(new ImageIcon(selector.getObject().type().icon()));

        selector.addSelectionListener(e -> {
            jNameLabel.setText((1 + selector.getSelectionCount()) + " " +  selector.getObject().type().pluralName());
        });

        jPasteFactoidButton.setIcon(UIReference.ICON_PASTE);

        // Relationship panels are built once, from the primary object's type, at construction.
        populateRelationships(selector.getObject());

        // Sets the initial paste state; addNotify recomputes it once the panel is shown.
        updatePasteFactoidButtonEnabled();
    }

    private void initComponents() {

        jNameLabel = new JLabel();
        jCloseButton = new JButton();
        // Only the maximum height stretches, and with its small weighty most extra vertical space
        // goes to the relationship panel, which has weighty 1.0.
        filler1 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(0, 32767));
        jActionsPanel = new JPanel();
        jAddEventButton = new JButton();
        jAddExistsButton = new JButton();
        jAddColorButton = new JButton();
        jRelationshipPanel = new JPanel();
        jActionsPanel2 = new JPanel();
        jPasteFactoidButton = new JButton();

        setMaximumSize(new Dimension(250, 32767));
        setMinimumSize(new Dimension(200, 30));
        setLayout(new java.awt.GridBagLayout());

        jNameLabel.setFont(new java.awt.Font("Helvetica Neue", 1, 18));
        jNameLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/model/world/structure/Building.png"))); // NOI18N
        jNameLabel.setText("Colosseum");
        jNameLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(16, 6, 2, 0);
        add(jNameLabel, gridBagConstraints);

        jCloseButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/org/cymetix/manager/palette/iconset1/close_small.png"))); // NOI18N
        jCloseButton.setToolTipText("Unselect this object and return to searching.");
        jCloseButton.setBorderPainted(false);
        jCloseButton.setContentAreaFilled(false);
        jCloseButton.setFocusPainted(false);
        jCloseButton.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jCloseButton.setHorizontalTextPosition(javax.swing.SwingConstants.RIGHT);
        jCloseButton.setIconTextGap(0);
        jCloseButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        jCloseButton.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jCloseButton.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        jCloseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCloseButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridheight = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
        gridBagConstraints.insets = new java.awt.Insets(4, 0, 0, 2);
        add(jCloseButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 31;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 0.01;
        add(filler1, gridBagConstraints);

        jActionsPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        jAddEventButton.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jAddEventButton.setText("ADD EVENT");
        jAddEventButton.setMargin(new java.awt.Insets(8, 12, 8, 12));
        jAddEventButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jAddEventButtonActionPerformed(evt);
            }
        });
        jActionsPanel.add(jAddEventButton);

        jAddExistsButton.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jAddExistsButton.setText("ADD EXISTS");
        jAddExistsButton.setMargin(new java.awt.Insets(8, 12, 8, 12));
        jAddExistsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jAddExistsButtonActionPerformed(evt);
            }
        });
        jActionsPanel.add(jAddExistsButton);

        jAddColorButton.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jAddColorButton.setText("ADD COLOR");
        jAddColorButton.setMargin(new java.awt.Insets(8, 12, 8, 12));
        jAddColorButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jAddColorButtonActionPerformed(evt);
            }
        });
        jActionsPanel.add(jAddColorButton);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
        add(jActionsPanel, gridBagConstraints);

        jRelationshipPanel.setLayout(new java.awt.GridBagLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 32;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(6, 0, 0, 0);
        add(jRelationshipPanel, gridBagConstraints);

        jActionsPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        jPasteFactoidButton.setFont(new java.awt.Font("Helvetica Neue", 0, 10)); // NOI18N
        jPasteFactoidButton.setIcon(new ImageIcon(getClass().getResource("/org/cymetix/manager/palette/material/paste.png"))); // NOI18N
        jPasteFactoidButton.setText("PASTE FACTOID");
        jPasteFactoidButton.setMargin(new Insets(4, 12, 4, 12));
        jPasteFactoidButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jPasteFactoidButtonActionPerformed(evt);
            }
        });
        jActionsPanel2.add(jPasteFactoidButton);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(jActionsPanel2, gridBagConstraints);
    }

    /**
     * Closing does nothing by itself; the owner's listener gets an event with id 0 and command
     * "Close".
     */
    private void jCloseButtonActionPerformed(java.awt.event.ActionEvent evt) {
        if(closeListener != null) {
            closeListener.actionPerformed(new ActionEvent(this, 0, "Close"));
        }
    }

    /**
     * The editor is built at click time, so it always sees the current selection; it opens preset
     * to the exists-data editor.
     */
    private void jAddExistsButtonActionPerformed(java.awt.event.ActionEvent evt) {
        FactoidEditorSidebar editor = new FactoidEditorSidebar(jInMapMultiSelector.getObject(), jInMapMultiSelector.getSelectedObjects(), SidebarActions.getDisplayPosition());
        editor.configureForEditor(ExistsDataEditor.class);
        SidebarActions.getSidebar().setSidebarPane(editor);
    }

    /**
     * Same construction as the exists button, but preset for a new event factoid.
     */
    private void jAddEventButtonActionPerformed(java.awt.event.ActionEvent evt) {
        FactoidEditorSidebar editor = new FactoidEditorSidebar(jInMapMultiSelector.getObject(), jInMapMultiSelector.getSelectedObjects(), SidebarActions.getDisplayPosition());
        editor.configureForNewEventFactoid();
        SidebarActions.getSidebar().setSidebarPane(editor);
    }

    /**
     * Same construction, preset for a new metadata factoid keyed "color".
     */
    private void jAddColorButtonActionPerformed(java.awt.event.ActionEvent evt) {
        FactoidEditorSidebar editor = new FactoidEditorSidebar(jInMapMultiSelector.getObject(), jInMapMultiSelector.getSelectedObjects(), SidebarActions.getDisplayPosition());
        editor.configureForNewMetaDataFactoid("color");
        SidebarActions.getSidebar().setSidebarPane(editor);
    }

    // Variables declaration - do not modify
    private JLabel jNameLabel;
    private JButton jCloseButton;
    private Box.Filler filler1;
    /**
     * Assigned in the constructor right after initComponents, so it is set before any button can
     * be clicked.
     */
    private FactoidMultiInMapEditor jInMapMultiSelector;
    private JPanel jActionsPanel;
    private JButton jAddEventButton;
    private JButton jAddExistsButton;
    private JButton jAddColorButton;
    private JPanel jRelationshipPanel;
    private JPanel jActionsPanel2;
    private JButton jPasteFactoidButton;
    // End of variables declaration

    private void jPasteFactoidButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // The clipboard may have changed since the button was last enabled, so it is checked again
        // here; the button state is refreshed on both paths.
        if(!clipboardHasFactoid()) {
            JOptionPane.showMessageDialog(this, "Clipboard does not contain a factoid.", "Clipboard",
                    JOptionPane.WARNING_MESSAGE);
            updatePasteFactoidButtonEnabled();
        } else {
            // One PasteFactoidAction runs per distinct object, primary object first.
            getObjectsForPasteFactoid().forEach(o -> new PasteFactoidAction(o).perform());
            updatePasteFactoidButtonEnabled();
        }
    }

    private final Clipboard clipboard = Clipboard.getClipboard();
    /**
     * Held in a field so that removeNotify can unregister the very instance addNotify registered.
     */
    private final Runnable clipboardListener = () -> updatePasteFactoidButtonEnabled();

    @Override
    public void addNotify() {
        super.addNotify();
        clipboard.addClipboardListener(clipboardListener);
        clipboard.startListening();
        updatePasteFactoidButtonEnabled();
    }

    @Override
    public void removeNotify() {
        clipboard.removeClipboardListener(clipboardListener);
        super.removeNotify();
    }

    /**
     * Clipboard notifications can arrive on any thread, so the call is re-posted to the event
     * dispatch thread before the Swing button is touched.
     */
    private void updatePasteFactoidButtonEnabled() {
        if(!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> updatePasteFactoidButtonEnabled());
            return;
        }
        jPasteFactoidButton.setEnabled(clipboardHasFactoid());
    }

    private boolean clipboardHasFactoid() {
        return clipboard.hasFactoid();
    }

    /**
     * The primary object goes first, then each selected object not already in the list, compared
     * with equals. For primary A and selection [B, A, B, C], the result is [A, B, C]: duplicates
     * inside the selection collapse too, because contains checks the growing list.
     */
    private List<RRObject> getObjectsForPasteFactoid() {
        List<RRObject> objects = new ArrayList<>(1 + jInMapMultiSelector.getSelectedObjects().size());
        objects.add(jInMapMultiSelector.getObject());
        jInMapMultiSelector.getSelectedObjects().stream()
                .filter(o -> !objects.contains(o))
                .forEach(objects::add);
        return objects;
    }

    /**
     * One RelationshipSidebar is added per relationship class of the object's type, except
     * Population for Person objects. Data views are hidden, and add actions are shown only where a
     * factoid can target several objects at once.
     */
    private void populateRelationships(RRObject o) {

        o.type().relationships().stream()
                .filter(rtype ->
                        // Hide the population relationship for Person objects.
                        o.type() != Person.TYPE || rtype != Population.class)
                .map(rclass -> new RelationshipSidebar(o, rclass))
                .peek(rsbar -> {
                    // peek applies this configuration to each sidebar before forEach adds it to
                    // the panel.
                    boolean isMultiSectionPossible = FactoidMultiSelectionAssistant.isMultiObjectSelectionPossibleForFactoid(o.type(), rsbar.relationship());
                    rsbar.setActionsVisible(isMultiSectionPossible);
                    rsbar.setDataVisible(false);
                    // The event is cast to SidebarSwitchPaneEvent and chosen by name; any name
                    // other than "Add data" or "Add link" still installs the editor, just
                    // unconfigured.
                    rsbar.addEditListener(e -> {
                        FactoidEditorSidebar editor = new FactoidEditorSidebar(jInMapMultiSelector.getObject(), jInMapMultiSelector.getSelectedObjects(), SidebarActions.getDisplayPosition());
                        switch(((SidebarEvent.SidebarSwitchPaneEvent) e).name()) {
                            case "Add data":
                                editor.configureForNewDataFactoid(rsbar.getAggregateRelationship());
                                break;
                            case "Add link":
                                editor.configureForNewLinkFactoid(rsbar.getAggregateRelationship());
                                break;
                        }
                        SidebarActions.getSidebar().setSidebarPane(editor);
                    });
                })
                .forEach(rsbar -> {
                    jRelationshipPanel.add(rsbar, new TwoRowSubPanel());
                });

        // Revalidation lays out the sidebars that were just added.
        jRelationshipPanel.revalidate();
    }

    private ActionListener closeListener = null;

    /**
     * Only one listener is held: adding replaces any previous one, and removing clears it whatever
     * listener is passed.
     */
    public void addCloseListener(ActionListener listener) {
        closeListener = listener;
    }

    public void removeCloseListener(ActionListener listener) {
        closeListener = null;
    }
}
