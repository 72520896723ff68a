/*
 * Builds the sidebar action that adds a link factoid from an object through a relationship class,
 * optionally pre-filling the object at the other end. A click records the tip and sends the
 * attached listener a pane-switch event titled with NAME. Its supplier opens an editor configured
 * for the new link.
 */
package org.cymetix.manager.object.action;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.manager.object.edit.FactoidEditorSidebar;
import org.cymetix.manager.sidebar.SidebarEvent;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.util.FactoidButton;
import org.cymetix.manager.util.HyperlinkButton;
import org.cymetix.manager.util.tools.Tips;

public class AddLinkFactoidAction extends AddFactoidAction.WithRelationship
{
	public static final String NAME = "Add link";
	
	/**
	 * Null when the two-argument constructor is used; it is passed to the editor as a suggestion.
	 */
	private final RRObject suggestedLinkedObject;
	
	public AddLinkFactoidAction(RRObject key, Class<? extends Relationship> rclass)
	{
		this(key, rclass, null);
	}
	
	public AddLinkFactoidAction(RRObject key, Class<? extends Relationship> rclass, RRObject suggestedLinkedObject)
	{
		super(key, rclass);
		this.suggestedLinkedObject = suggestedLinkedObject;
		configure();
	}
	
	/**
	 * Writes the enabled field directly during construction, so a missing relationship class
	 * starts the action disabled.
	 */
	private void configure()
	{
		//disable if there is no relationship class
		enabled = rclass != null;
		
		putValue("Name", NAME);
		putValue(SMALL_ICON, FACTOID_ICON);
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Tips.performedAction(Tips.Tip.ADD_FACTOID);
		if(editorActionListener != null)
		{
			// The editor and its display position are resolved only when the listener runs the
			// supplier.
			editorActionListener.actionPerformed(new SidebarEvent.SidebarSwitchPaneEvent(NAME,()->{
				return new FactoidEditorSidebar(object, SidebarActions.getDisplayPosition())
						.configureForNewLinkFactoid(rclass, suggestedLinkedObject);
			}));
		}
	}
	
	/**Returns this action in the form of a hyperlink for display in lists.*/
	public JButton hyperlink()
	{
		return new HyperlinkButton(this);
	}

	/**Returns this action in the form of a button for display in lists.*/
	public JButton toButton()
	{
		return new FactoidButton(this);
	}
	
	public AddLinkFactoidAction addListener(SidebarListener listener)
	{
		editorActionListener = listener;
		return this;
	}
	
	public AddLinkFactoidAction active(boolean isWorldEditable)
	{
		// Sets enabled state from the editability flag alone.
		setEnabled(isWorldEditable);
		return this;
	}
}
