/*
 * Builds the sidebar action that opens a factoid editor for adding an event factoid to an object.
 * It works either from an event class and a relationship class, or from a tag filter that stands
 * for a family of events. The label comes from the event class when one is given. A click sends
 * the attached listener a pane-switch event whose supplier builds and configures the editor.
 */
package org.cymetix.manager.object.action;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

import org.cymetix.api.event.RREvent;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.manager.object.edit.FactoidEditorSidebar;
import org.cymetix.manager.sidebar.SidebarEvent;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.util.FactoidButton;
import org.cymetix.manager.util.HyperlinkButton;
import org.cymetix.manager.util.tools.Tips;

public class AddEventFactoidAction extends AddFactoidAction.WithRelationship
{
	protected Class<? extends RREvent> eclass;
	protected Class<? extends RREvent.RREventTag> eventFilter;
	
	public AddEventFactoidAction(RRObject key, Class<? extends RREvent> eclass,
			Class<? extends Relationship> rclass)
	{
		super(key, rclass);
		this.eclass = eclass;
		// Runs after eclass is assigned so the label can use it; the filter constructor leaves
		// eclass null and gets the generic label.
		configure();
	}
	
	public AddEventFactoidAction(RRObject key, Class<? extends RREvent.RREventTag> eventFilter)
	{
		super(key, null);
		this.eventFilter = eventFilter;
		
		configure();
	}
	
	private void configure()
	{
		if(eclass == null)
		{
			putValue("Name", "Add event");
		}
		else
		{
			//put camel case back in Name of event, if necessary
			String text = "Add "+RREvent.fromCamelCase(eclass)+" event";
			// Creation and termination subtypes get a marker suffix; a class that is both gets "
			// (+) (x)".
			if (RREvent.Creation.class.isAssignableFrom(eclass)) text += " (+)";
			if (RREvent.Termination.class.isAssignableFrom(eclass)) text += " (x)";
			putValue("Name", text);
		}
		
		putValue(SMALL_ICON, FACTOID_ICON);
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Tips.performedAction(Tips.Tip.ADD_FACTOID);
		
		if(editorActionListener != null)
		{
			editorActionListener.actionPerformed(new SidebarEvent.SidebarSwitchPaneEvent(() ->
			{
				FactoidEditorSidebar editor = new FactoidEditorSidebar(object, SidebarActions.getDisplayPosition());
				// The tag filter wins whenever it is set, which only the filter constructor does;
				// otherwise the editor gets the event and relationship classes.
				if(eventFilter != null) return editor.configureForNewEventFactoid(eventFilter);
				return editor.configureForNewEventFactoid(eclass, rclass);
			}));
		}
	}
	
	@Override
	public AddEventFactoidAction addListener(SidebarListener listener)
	{
		editorActionListener = listener;
		return this;
	}
	
	
	
	//creates a button version of this action
	public JButton hyperlink()
	{
		return new HyperlinkButton(this);
	}

	public JButton toButton()
	{
		return new FactoidButton(this);
	}
	
	@Override
	public AddEventFactoidAction active(boolean isWorldEditable)
	{
		// Enabled state follows only the editability flag, with no metadata check like the one the
		// data factoid action makes.
		setEnabled(isWorldEditable);
		return this;
	}
}
