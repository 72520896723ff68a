/*
 * Edits tree nodes whose user object is a Pair by handing one shared PropertyPanel to the JTree as
 * its cell editor. A mouse event over such a node makes it editable unless its key is read-only.
 * The editor then loads the node's pair into the panel and remembers the node. Pressing Enter in
 * the panel's value field calls stopCellEditing, which notifies cell editor listeners only when
 * the edited pair has a key. The tree reads the result through getCellEditorValue.
 */
package org.cymetix.manager.resource.editor;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.cymetix.manager.sidebar.EditableTreeNode;
import org.cymetix.manager.sidebar.SidebarTreeEditor;
import org.cymetix.manager.util.Pair;

public class SimplePairTreeEditor extends javax.swing.JPanel implements SidebarTreeEditor.WithTreeStructureEditing {
    private void initComponents() {
        setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
    }

    @Override
    public void handleCustomEditorAction(EditableTreeNode node) {
    }

    @Override
    public void handleAddElementAction(EditableTreeNode node) {
    }

    private PropertyPanel jProperty = new PropertyPanel();
    private DefaultMutableTreeNode nodeBeingEdited = null;

    /**
     * Keys are matched by toString, so a Pair whose key prints as "template" is never editable.
     */
    private final static List readOnlyKeys = List.of("template");

    @Override
    public boolean isCellEditable(EventObject e) {
        // Only mouse events on a JTree qualify, so keyboard or programmatic edit starts return
        // false.
        if (e instanceof MouseEvent me && e.getSource() instanceof JTree jTree) {
            TreePath path = jTree.getPathForLocation(me.getX(), me.getY());
            if (null != path && path.getLastPathComponent() instanceof DefaultMutableTreeNode dmtn && dmtn.getUserObject() instanceof Pair property) {
                // Determine whether the node should be editable!
                if (readOnlyKeys.contains(property.key().toString())) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Component getTreeCellEditorComponent(JTree jTree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
        if (value instanceof DefaultMutableTreeNode dmtn && dmtn.getUserObject() instanceof Pair property) {
            jProperty.setPair(property);
            // PropertyPanel keeps a single listener, so registering again on each edit replaces
            // the old one instead of stacking them.
            jProperty.addActionListener(e -> {
                stopCellEditing();
            });
            // Stored so that stop and cancel events can carry the node as their source.
            nodeBeingEdited = dmtn;

            return jProperty;
        } else {
            // Nodes without a Pair get the tree's ordinary rendering, drawn as selected and
            // focused. The cast assumes the renderer returns a JLabel.
            var l = (JLabel)jTree.getCellRenderer().getTreeCellRendererComponent(jTree, value, true, expanded, leaf, row, true);
            return l;
        }
    }

    @Override
    public boolean stopCellEditing() {
        // Returning false keeps the editor open while the edited pair has no key.
        if (!jProperty.getUpdatedPair().hasKey()) {
            return false;
        } else {
            // Iterating a copy lets a listener remove itself during the callback without a
            // ConcurrentModificationException.
            List.copyOf(cellListeners).forEach(l -> l.editingStopped(new ChangeEvent(nodeBeingEdited)));
            return true;
        }
    }

    @Override
    public void cancelCellEditing() {
        List.copyOf(cellListeners).forEach(l -> l.editingCanceled(new ChangeEvent(nodeBeingEdited)));
    }

    @Override
    public Object getCellEditorValue() {
        // Returns the original Pair instance when nothing changed, as PropertyPanel.getUpdatedPair
        // does.
        return jProperty.getUpdatedPair();
    }

    @Override
    public boolean shouldSelectCell(EventObject anEvent) {
        return true;
    }

    /**
     * Starts as true; only editing(boolean) changes it.
     */
    private boolean isEditing = true;

    @Override
    public boolean isEditing() {
        return isEditing;
    }

    @Override
    public void editing(boolean isEditing) {
        this.isEditing = isEditing;
    }

    @Override
    public void select(EventObject dataSourceSelectionEvent) { throw new UnsupportedOperationException("Not supported yet.");
    }

    private final ArrayList<CellEditorListener> cellListeners = new ArrayList<>();

    @Override
    public void addCellEditorListener(CellEditorListener l) {
        cellListeners.add(l);
    }

    @Override
    public void removeCellEditorListener(CellEditorListener l) {
        cellListeners.remove(l);
    }

    private final ArrayList<SidebarTreeEditor.EditListener> editListeners = new ArrayList<>();

    @Override
    public void addEditorListener(SidebarTreeEditor.EditListener a) {
        editListeners.add(a);
    }

    @Override
    public void removeEditorListener(SidebarTreeEditor.EditListener a) {
        editListeners.remove(a);
    }

    @Override
    public Optional<MouseAdapter> getMouseListener() { throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public List<Component> getToolbarTools() { return List.of(); }
}
