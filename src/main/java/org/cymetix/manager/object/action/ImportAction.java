/*
 * Opens a DataSourceSelector in the sidebar to import objects and factoids, unless an editor is
 * already open there; actionPerformed and perform do the same thing. It builds on AddFactoidAction
 * with no object, and hyperlink wraps the action in a HyperlinkButton.
 */
package org.cymetix.manager.object.action;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import org.cymetix.manager.resource.DataSourceSelector;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.util.HyperlinkButton;

public class ImportAction extends AddFactoidAction {
	
	/**
	 * Loaded once when the class initializes, through the class resources of AddFactoidAction.
	 */
	public static final ImageIcon ICON = new ImageIcon(AddFactoidAction.class.getResource("/org/cymetix/manager/palette/iconset3/069.png"));

	public ImportAction() {
		super(null);
		
		putValue(Action.NAME, "Import objects and factoids");
		putValue(Action.SMALL_ICON, ICON);
	}
	
	/**
	 * Sets only the name; the icon is left as the superclass constructor leaves it.
	 */
	public ImportAction(String buttonText) {
		super(null);
		
		putValue(Action.NAME, buttonText);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (SidebarActions.isEditorAlreadyOpen()) {
			return;
		} else {
			SidebarActions.getSidebar().setSidebarPane(new DataSourceSelector());
		}
	}

	@Override
	public void perform() {
		if (SidebarActions.isEditorAlreadyOpen()) {
			return;
		} else {
			SidebarActions.getSidebar().setSidebarPane(new DataSourceSelector());
		}
	}
	
	public JButton hyperlink() {
		return new HyperlinkButton(this);
	}

}
