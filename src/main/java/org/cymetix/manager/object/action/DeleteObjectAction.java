/*
 * Deletes a whole object after a confirmation dialog by gathering its factoids from the current
 * world's factoid database and proposing a Void for each through the current agent, with factoids
 * whose content starts with "type" sent in a second pass. Errors are shown per factoid and do not
 * stop the remaining proposals, and the sidebar is then switched to a new search pane. It reuses
 * the object and listener fields of its superclass AddFactoidAction and overrides the chained
 * setters so they return this subclass type.
 */
package org.cymetix.manager.object.action;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.FactoidDatabase;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.sidebar.SearchSidebar;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.sidebar.action.SidebarActions;
import org.cymetix.manager.util.UIReference;

/**
 * DeleteObjectAction removes an object by proposing the VOID pseudo-fact
 * for each of its factoids, voiding the "type" factoids last.
 */
public class DeleteObjectAction extends AddFactoidAction {
	
	public DeleteObjectAction() {
		this(null);
	}
	
	public DeleteObjectAction(RRObject object) {
		super(object);
		putValue(Action.NAME, "Delete entire object");
		putValue(Action.SMALL_ICON, UIReference.ICON_DELETE_ALL);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		perform();
	}
	
	@Override
	public void perform() {
		final String message = "This will remove this object.\n" +
			 	 			  "Note that this means the name may\n" +
			 	 			  "become permanently removed and\n" + 
			 	 			  "unavailable for new objects.";

		final String DELETE = "Delete";
		final String CANCEL = "Cancel";
		final int POSITION_DELETE = 0;

		Icon icon = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png"));

		Object[] options = { DELETE, CANCEL };
		int selection = JOptionPane.showOptionDialog(
				null,
				message,
				"Notice",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE,
				icon,
				options,
				DELETE);

		// Any result other than index 0, including Cancel (1) or closing the dialog (-1), returns
		// here with nothing changed.
		if (selection != POSITION_DELETE) {
			return; // Do nothing. The <DELETE> button was not pressed.
		} else {
			final ArrayList<Factoid> copyOfFactoidList = new ArrayList<>();
			final ArrayList<Factoid> copyOfJustTypeFactoids = new ArrayList<>();
			
			try {
				// Splits by content: a factoid whose content begins with "type" goes to the second
				// list, any other to the first. If the lookup throws, the lists keep what was
				// gathered before the failure and the proposals below still run for those.
				for (Factoid f : Directory.getCurrentWorld().factoidDatabase().getByObject(object.name())) {
					if (f.content.startsWith("type")) {
						copyOfJustTypeFactoids.add(f);
						continue;
					}
					copyOfFactoidList.add(f);
				}
			} catch (FactoidDatabase.FactoidDatabaseException ex) {
				JOptionPane.showMessageDialog(null, "There was a problem removing this object.\n" + ex.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);
				ex.printStackTrace();
			}
			
			try {
				ApplicationFrame.getApplicationFrame().setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
				
				// Each proposal has its own try, so a failure shows one dialog and the loop goes
				// on with the next factoid.
				for (Factoid f : copyOfFactoidList) {
					try {
						Directory.getCurrentAgent().propose(object, new org.cymetix.api.data.Void(f));
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, "There was a problem removing this object.\n" + ex.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);
						ex.printStackTrace();
					}
				}
				for (Factoid f : copyOfJustTypeFactoids) {
					try {
						Directory.getCurrentAgent().propose(object, new org.cymetix.api.data.Void(f));
					} catch (Exception ex) {
						JOptionPane.showMessageDialog(null, "There was a problem removing this object.\n" + ex.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);
						ex.printStackTrace();
					}
				}
			} finally {
				ApplicationFrame.getApplicationFrame().setCursor(java.awt.Cursor.getDefaultCursor());
			}
			
			// The search pane replaces the sidebar even when some proposals failed.
			SidebarActions.getSidebar().setSidebarPane(new SearchSidebar());
		}
	}
	
	public static void delete(RRObject o) {
		new DeleteObjectAction(o).perform();
	}
	
	@Override
	public DeleteObjectAction addListener(SidebarListener listener) {
		// Returns this as a DeleteObjectAction so chained calls keep the subclass type.
		this.editorActionListener = listener;
		return this;
	}
	
	@Override
	public DeleteObjectAction active(boolean isWorldEditable) {
		setEnabled(isWorldEditable);
		return this;
	}
	
}
