/*
 * Extends the standard Swing tree node with a linked model object, a set of capability flags and a
 * tag map. The tree's editors and renderers read these through the getters to decide what a node
 * allows. All flags start false and the linked item and tags start null, so a node offers nothing
 * until the setters switch it on. The children stream lets callers walk a node's direct children
 * as this node type.
 */
package org.cymetix.manager.sidebar;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node that tells the sidebar tree editors which actions it offers (custom editor, data
 * field, add or remove element, popup menu, selection) and which model item it stands for. The
 * setters return the node so that a node can be built in one expression.
 */
public class EditableTreeNode extends DefaultMutableTreeNode {

	/**
	 * Any model object; the node never looks into it and only hands it back.
	 */
	private Object linkedItem = null;
	private boolean hasCustomEditor = false;
	private boolean canBeDataField = false;
	private boolean canBeSelected = false;
	private boolean canAddElement = false;
	private boolean canRemoveElement = false;
	private boolean hasPopupMenu = false;
	/**
	 * Kept as the map given, and null until tag is called.
	 */
	private Map<String, ?> tags = null;

	public EditableTreeNode() {
		super();
	}

	public EditableTreeNode(Object userObject) {
		super(userObject);
	}

	public EditableTreeNode linkedItem(Object linkedItem) { this.linkedItem = linkedItem; return this; }
	public Object linkedItem() { return linkedItem; }

	public EditableTreeNode hasCustomEditor(boolean hasCustomEditor) { this.hasCustomEditor = hasCustomEditor; return this; }
	public boolean hasCustomEditor() { return hasCustomEditor; }

	public EditableTreeNode canBeDataField(boolean canBeDataField) { this.canBeDataField = canBeDataField; return this; }
	public boolean canBeDataField() { return canBeDataField; }

	public EditableTreeNode canBeSelected(boolean canBeSelected) { this.canBeSelected = canBeSelected; return this; }
	public boolean canBeSelected() { return canBeSelected; }

	public EditableTreeNode canAddElement(boolean canAddElement) { this.canAddElement = canAddElement; return this; }
	public boolean canAddElement() { return canAddElement; }

	public EditableTreeNode canRemoveElement(boolean canRemoveElement) { this.canRemoveElement = canRemoveElement; return this; }
	public boolean canRemoveElement() { return canRemoveElement; }

	public EditableTreeNode hasPopupMenu(boolean hasPopupMenu) { this.hasPopupMenu = hasPopupMenu; return this; }
	public boolean hasPopupMenu() { return hasPopupMenu; }

	/** Attaches the data source's tags, by which the node's values are drawn. */
	public EditableTreeNode tag(Map<String, ?> tags) { this.tags = tags; return this; }
	public Map<String, ?> tags() { return tags; }

	/**
	 * @return the direct children of this node, in order
	 */
	public Stream<EditableTreeNode> stream() {
		// Collections.list first copies the children into a new list, so the stream holds the
		// children as they were at the call even if the node changes later. Each child is cast
		// when the stream reaches it, and a child of another node class throws ClassCastException
		// at that point.
		return Collections.list(children()).stream().map(child -> (EditableTreeNode) child);
	}
}
