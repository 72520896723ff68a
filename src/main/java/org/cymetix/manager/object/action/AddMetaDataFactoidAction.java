/*
 * Builds the sidebar action that adds a metadata factoid, named by a string key, to an object. A
 * click records the tip and sends the attached listener a pane-switch event whose supplier opens
 * an editor configured for that key.
 */
package org.cymetix.manager.object.action;

import java.awt.event.ActionEvent;

import javax.swing.JButton;

import org.cymetix.api.object.RRObject;
import org.cymetix.manager.object.edit.FactoidEditorSidebar;
import org.cymetix.manager.sidebar.SidebarEvent;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.util.FactoidButton;
import org.cymetix.manager.util.HyperlinkButton;
import org.cymetix.manager.util.tools.Tips;

public class AddMetaDataFactoidAction extends AddFactoidAction
{
	/**
	 * Default key for the one-argument constructor, which also uses a generic label instead of
	 * naming the key.
	 */
	String metaDataItem = "displayname";
	
	public AddMetaDataFactoidAction(RRObject key)
	{
		super(key);
		putValue("Name", "Add a special factoid");
		putValue(SMALL_ICON, FACTOID_ICON);
	}
	
	public AddMetaDataFactoidAction(RRObject key, String metaDataItem)
	{
		super(key);
		this.metaDataItem = metaDataItem;
		// For example, the key "exists" gives the label "Add exists".
		putValue("Name", "Add "+metaDataItem);
		putValue(SMALL_ICON, FACTOID_ICON);
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Tips.performedAction(Tips.Tip.ADD_FACTOID);
		if(editorActionListener != null)
		{
			// The key is read when the supplier runs, so the editor sees the value held at that
			// moment.
			editorActionListener.actionPerformed(new SidebarEvent.SidebarSwitchPaneEvent(()->{
				return new FactoidEditorSidebar(object, SidebarActions.getDisplayPosition())
						.configureForNewMetaDataFactoid(metaDataItem);
			}));
		}
		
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
	public AddMetaDataFactoidAction addListener(SidebarListener listener)
	{
		editorActionListener = listener;
		return this;
	}
	
	public AddMetaDataFactoidAction active(boolean isWorldEditable)
	{
		// Enabled state follows the world editability flag alone.
		setEnabled(isWorldEditable);
		return this;
	}
}
