/*
 * Builds the sidebar action that adds an exists factoid to an object. A click records the tip and,
 * if a listener is attached, sends it a pane-switch event whose supplier opens a factoid editor
 * set up with the exists data editor class.
 */
package org.cymetix.manager.object.action;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

import org.cymetix.api.object.RRObject;
import org.cymetix.manager.object.edit.ExistsDataEditor;
import org.cymetix.manager.object.edit.FactoidEditorSidebar;
import org.cymetix.manager.sidebar.SidebarEvent;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.util.FactoidButton;
import org.cymetix.manager.util.HyperlinkButton;
import org.cymetix.manager.util.tools.Tips;

public class AddExistsFactoidAction extends AddFactoidAction
{
	String metaDataItem = "exists";
	
	public AddExistsFactoidAction(RRObject key)
	{
		super(key);
		putValue("Name", "Add Exists");
		putValue(SMALL_ICON, FACTOID_ICON);
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Tips.performedAction(Tips.Tip.ADD_FACTOID);
		if(editorActionListener != null)
		{
			// This event carries no title, unlike the data and link actions, which pass their
			// NAME.
			editorActionListener.actionPerformed(new SidebarEvent.SidebarSwitchPaneEvent(()->
			{
				return new FactoidEditorSidebar(object, SidebarActions.getDisplayPosition())
						.configureForEditor(ExistsDataEditor.class);
			}));
		}
		
	}
	
	public JButton hyperlink()
	{
		return new HyperlinkButton(this);
	}

	public JButton toButton()
	{
		return new FactoidButton(this);
	}
	
	public AddExistsFactoidAction addListener(SidebarListener listener)
	{
		editorActionListener = listener;
		return this;
	}
	
	@Override
	public AddExistsFactoidAction active(boolean isWorldEditable)
	{
		// Enabled state follows the world editability flag alone.
		setEnabled(isWorldEditable);
		return this;
	}

}
