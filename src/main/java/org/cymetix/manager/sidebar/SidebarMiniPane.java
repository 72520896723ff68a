package org.cymetix.manager.sidebar;

import java.awt.event.ActionListener;

import javax.swing.ImageIcon;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;

/**
 * A collapsible pane inside a sidebar, bound to an object and an aggregate relationship.
 * It deals mostly with the minipane UI rather than with managing what goes inside.
 */
public interface SidebarMiniPane
{
	/**
	 * Disclosure icons for the open and closed states, shared by all minipanes. They are loaded
	 * from the classpath when this interface is first initialised.
	 */
	public static final ImageIcon disclosure_icon_open = new ImageIcon(
		SidebarMiniPane.class.getResource("/org/cymetix/manager/palette/iconset1/disclosure_open.png"));
	public static final ImageIcon disclosure_icon_closed = new ImageIcon(
		SidebarMiniPane.class.getResource("/org/cymetix/manager/palette/iconset1/disclosure_closed.png"));
	
	public abstract RRObject getObject();
	public abstract void setObject(RRObject object);
	public abstract Class<? extends Relationship> getAggregateRelationship();
	/**
	 * Sets the object and its aggregate relationship together.
	 */
	public abstract void setAggregateRelationship(
			RRObject object, Class<? extends Relationship> relationshipClass);
	/**
	 * Refreshes the shown data for the given calendar date.
	 */
	public abstract void updateData(CalendarDate cd);
	/**
	 * The minimize, normal and maximize calls switch between the minipane's three display sizes.
	 */
	public abstract void minimizeSize();
	public abstract void normalSize();
	public abstract void maximizeSize();
	public abstract void addMaximizeListener(ActionListener listener);
	public abstract void removeMaximizeListener(ActionListener listener);
	
	public abstract void addEditListener(SidebarListener listener);
	public abstract void removeEditListener(SidebarListener listener);
}
