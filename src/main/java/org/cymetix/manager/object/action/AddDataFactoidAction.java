/*
 * Builds the sidebar action that opens a factoid editor for adding a data factoid of one
 * relationship class to an object. The action is enabled only while two flags both hold: the
 * relationship class carries an Aggregate annotation with data and editor set, and the world is
 * marked editable through active(). A click records the tip and hands the attached listener a
 * pane-switch event whose supplier builds the editor; with no listener the click does nothing.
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

/**Generic add factoid action with world rules check.*/
public class AddDataFactoidAction extends AddFactoidAction.WithRelationship
{
	public static final String NAME = "Add data";
	
	/**
	 * Starts true, so a new action depends only on the annotation check until active() says
	 * otherwise.
	 */
	private boolean isWorldEditable = true;
	private boolean isAggregateDataForRelationship = true;
	
	public AddDataFactoidAction(RRObject key, Class <? extends Relationship> rclass)
	{
		super(key, rclass);
		configure();
	}
	
	private void configure()
	{
		if(rclass == null)
		{
			enabled = false;
			isAggregateDataForRelationship = false;
			putValue("Name", NAME);
		}
		else
		{
			putValue("Name", NAME);
			//metadata checks
			Relationship.Aggregate metadata = rclass.getAnnotation(Relationship.Aggregate.class);
			// Any missing piece of the annotation disables the action for good, since nothing
			// later sets this flag back to true.
			if(metadata == null || metadata.data() == null || metadata.editor() == null) isAggregateDataForRelationship = false;
		}
		setEnabled(isAggregateDataForRelationship && isWorldEditable);
		putValue(SMALL_ICON, FACTOID_ICON);
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		Tips.performedAction(Tips.Tip.ADD_FACTOID);
		if(editorActionListener != null)
		{
			// The editor is built inside the supplier, so the display position is read when the
			// supplier runs, not at click time.
			editorActionListener.actionPerformed(new SidebarEvent.SidebarSwitchPaneEvent(NAME, ()->{
				return new FactoidEditorSidebar(object, SidebarActions.getDisplayPosition())
						.configureForNewDataFactoid(rclass);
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
	
	public AddDataFactoidAction addListener(SidebarListener listener)
	{
		editorActionListener = listener;
		return this;
	}
	
	public AddDataFactoidAction active(boolean isWorldEditable)
	{
		this.isWorldEditable = isWorldEditable;
		// Recomputes from both flags, so making the world editable cannot turn on an action whose
		// relationship lacks aggregate metadata.
		setEnabled(isAggregateDataForRelationship && this.isWorldEditable);
		return this;
	}
}
