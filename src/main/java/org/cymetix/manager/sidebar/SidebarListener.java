package org.cymetix.manager.sidebar;

/**
 * Listens to {@link SidebarEvent}
 */
public interface SidebarListener
{
	/**
	 * Receives every sidebar event. Receivers check the event's subtype themselves.
	 */
	void actionPerformed(SidebarEvent e);
}
