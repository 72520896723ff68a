package org.cymetix.manager.object.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.manager.sidebar.SidebarListener;

/**Acts as a link between a button and function to open an edit factoid pane.*/
public abstract class AddFactoidAction extends AbstractAction
{
	/**
	 * Loaded once when the class initialises and shared by every subclass.
	 */
	public static final ImageIcon FACTOID_ICON = new ImageIcon(AddFactoidAction.class
			.getResource("/org/cymetix/manager/palette/iconset1/factoid_unselected.png"));

	//object
	protected RRObject object;
	
	protected SidebarListener editorActionListener = null;
	
	protected AddFactoidAction(RRObject key)
	{
		this.object = key;
	}
	
	public AddFactoidAction addListener(SidebarListener listener)
	{
		editorActionListener = listener;
		return this;
	}
	
	/**Runs the action that results in showing the edit pane with parameters set.*/
	public void perform()
	{
		// Lets code trigger the action without a UI event; the event source is this action and the
		// command string is empty.
		actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
	}
	
	/**Sets whether or not this factoid's button can be active.*/
	public AddFactoidAction active(boolean isActive)
	{
		this.setEnabled(isActive);
		return this;
	}
	
	/**
	 * Base for actions tied to a relationship class. rclass may be null, and each subclass decides
	 * how to treat that.
	 */
	public static abstract class WithRelationship extends AddFactoidAction
	{
		//relationship
		protected Class<? extends Relationship> rclass;
		
		protected WithRelationship(RRObject key, Class<? extends Relationship> rclass)
		{
			super(key);
			object = key;
			this.rclass = rclass;
		}
	}
}
