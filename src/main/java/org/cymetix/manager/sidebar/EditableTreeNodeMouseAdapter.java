package org.cymetix.manager.sidebar;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * A mouse listener for editable tree nodes.
 * <p>
 * When an edit action is triggered, this class passes the request along to the
 * editor for that to which it was attached. What it does from there
 * is up to the tree editor.
 *
 */
public class EditableTreeNodeMouseAdapter extends MouseAdapter {
	/** The tree (to allow reloading) */
	private JTree jTree = null;
	
	/** The editor to use for editing nodes. */
	private SidebarTreeEditor editor = null;
	
	/**
	 *  Constructs a new {@link EditableTreeNodeMouseAdapter} to listen for
	 *  edit events from the given tree editor.
	 *  
	 * @param jTree the tree this adapter listens to
	 * @param editor the tree editor used to edit nodes
	 */
	public EditableTreeNodeMouseAdapter(JTree jTree, SidebarTreeEditor editor) {
		this.jTree = jTree;
		this.editor = editor;
	}
	
	@Override
	public void mouseClicked(MouseEvent evt) {
		if(evt.getPoint().x<40) return; // ignore clicks on the expander area
		
		// get the click location
		TreePath parentPath = getTree().getClosestPathForLocation(evt.getPoint().x, evt.getPoint().y);
		if(parentPath==null) return; // not when clicked on whitespace
		Rectangle rowBounds = getTree().getPathBounds(parentPath);
		if(rowBounds==null || evt.getPoint().y >= rowBounds.y + rowBounds.height) return; // not when clicked below the last row
		
		// see if we're dealing with an underlying subitem or if we're being editable
		Object item = parentPath.getLastPathComponent() instanceof DefaultMutableTreeNode
				? ((DefaultMutableTreeNode) parentPath.getLastPathComponent()).getUserObject()
				: parentPath.getLastPathComponent();
		// The button area is taken as the rightmost 80px of the whole tree, whatever buttons the
		// row actually shows. It applies only while editing and with an editor that supports
		// structure editing. Any other click, including every click when not editing, goes to
		// handleItem.
		if(parentPath.getLastPathComponent() instanceof EditableTreeNode node && getEditor().isEditing()
				&& getEditor() instanceof SidebarTreeEditor.WithTreeStructureEditing editor_tree
				&& evt.getPoint().x > getTree().getWidth()-80) { // the last 80px 
			// if the button area was clicked, handle the editor request
			if(node.hasCustomEditor()) {
				editor_tree.handleCustomEditorAction(node);
			}
			if(node.canAddElement()) {
				editor_tree.handleAddElementAction(node);
			}
			if(node.canBeDataField()) {
				handleNodeButton(node);
			}
		} else {
			// handle the click in the non-editable component of the node instead
			handleItem(item);
		}
	}
	
	/** Override this to handle when clicking on a user item in the tree. */
	public void handleItem(Object item) { }
	
	/** Override this to handle when clicking on the datafield button for a node. */
	public void handleNodeButton(EditableTreeNode node) { }
	
	public JTree getTree() { return this.jTree; }
	public void setTree(JTree jTree) { this.jTree = jTree; }
	public SidebarTreeEditor getEditor() { return this.editor; }
	public void setEditor(SidebarTreeEditor editor) { this.editor = editor; }
	
}
