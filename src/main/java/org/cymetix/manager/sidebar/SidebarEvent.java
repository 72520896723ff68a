/*
 * Events a sidebar pane sends to its listeners; the switch-pane subtype carries a label and a
 * supplier, and Sidebar installs whatever pane that supplier builds.
 */
package org.cymetix.manager.sidebar;

import java.util.function.Supplier;

/**
 * I'm an event that describes some change to the sidebar.
 */
public class SidebarEvent
{
	public static class SidebarSwitchPaneEvent extends SidebarEvent
	{
		/**
		 * Every call to pane() invokes this supplier, so each call may build a new pane.
		 */
		private Supplier<SidebarFullPane> paneSupplier = null;
		/**
		 * Label kept when the one-argument constructor is used.
		 */
		private String name = "Switch";
		
		public SidebarSwitchPaneEvent(Supplier<SidebarFullPane> pane)
		{
			this.paneSupplier = pane;
		}
		
		public SidebarSwitchPaneEvent(String name, Supplier<SidebarFullPane> pane)
		{
			this.name = name;
			this.paneSupplier = pane;
		}
		
		public SidebarFullPane pane() {
			return paneSupplier.get();
		}
		
		public String name() {
			return name;
		}
	}
}
