/*
 * The contract Sidebar needs from any pane it hosts: a display position it passes down, close,
 * resize and edit listeners it registers in setSidebarPane to choose the next pane or recompute
 * bounds, and whether object selections are blocked while the pane is shown.
 */
package org.cymetix.manager.sidebar;

import java.awt.event.ActionListener;

import org.cymetix.manager.display.DisplayPosition;

public interface SidebarFullPane
{
	public abstract DisplayPosition getDisplayPosition();
	public abstract void setDisplayPosition(DisplayPosition dp);
	
	public abstract void addCloseListener(ActionListener listener);
	public abstract void removeCloseListener(ActionListener listener);
	public abstract void addResizeListener(ActionListener listener);
	public abstract void removeResizeListener(ActionListener listener);
	public abstract void addEditListener(SidebarListener listener);
	public abstract void removeEditListener(SidebarListener listener);
	
	/**
	 * Sidebar returns this value as its own answer to getShouldBlockObjectSelections.
	 */
	public abstract boolean getShouldBlockObjectSelections();
}
