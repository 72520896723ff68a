package org.cymetix.manager.sidebar;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;

import javax.swing.tree.TreeCellEditor;

/**
 * I'm the callback handler that the sidebar can use to send editing actions. I also describe
 * a variety of optional features that different editors might need, and let interested
 * handlers listen for editing state updates.
 */
public interface SidebarTreeEditor
{
	/**
	 * isEditing reads the editing state and editing(boolean) sets it.
	 */
	public abstract boolean isEditing();
	public abstract void editing(boolean editing);
	public abstract void select(EventObject event);
	
	/**
	 * EditListener is a different kind of listener than SidebarListener,
	 * though they may at times also do the same thing.
	 */
	public static interface EditListener
	{
		void edit(EditEvent event);
	}
	/**
	 * Edit listeners are told about state, UI and data changes through the EditEvent subtypes
	 * below.
	 */
	public abstract void addEditorListener(EditListener listener);
	public abstract void removeEditorListener(EditListener listener);
	
	/**
	 * Listeners tell the kinds apart by subtype, since the events carry no data.
	 */
	public static abstract class EditEvent {}
	/**
	 * The editor has changed state
	 */
	public static class EditStateChangeEvent extends EditEvent {}
	/**
	 * The editor has tree structure changes; editor ui can be re-evaluated
	 */
	public static class EditUIChangeEvent extends EditEvent {}
	/**
	 * The editor has completed its editing actions; tree data can be reloaded
	 */
	public static class EditDataChangeEvent extends EditEvent {}
	
	/**
	 * Mouse handling and toolbar tools for the sidebar
	 */
	public Optional<MouseAdapter> getMouseListener();
	/**
	 * Components the sidebar places in its toolbar for this editor.
	 */
	public List<Component> getToolbarTools();
	
	/**
	 * For editors that also act as Swing tree cell editors and change the tree's structure.
	 */
	public static interface WithTreeStructureEditing extends SidebarTreeEditor, TreeCellEditor
	{
		/**
		 * Depending on node type, handle custom clicks (double-click or context menu -sent via button)
		 */
		public abstract void handleCustomEditorAction(EditableTreeNode node);
		/**
		 * Depending on node type, handle add element button in EditableTreeNode
		 */
		public abstract void handleAddElementAction(EditableTreeNode node);
	}
	
	/**
	 * For editors that can show another full pane in the sidebar.
	 */
	public static interface WithAnAltSidebar extends SidebarTreeEditor
	{
		public abstract void showAltSidebar(SidebarFullPane newsb);
	}
	
	/**
	 * For editors that can swap in their own toolbar and later restore the normal one.
	 */
	public static interface WithAnAltToolbar extends SidebarTreeEditor
	{
		public abstract void setAltToolbar(Component toolbar);
		public abstract void clearAltToolbar();
	}
}
