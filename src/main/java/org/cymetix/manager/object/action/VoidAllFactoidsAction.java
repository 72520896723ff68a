/*
 * Removes the factoid behind an anonymous object. A factoid the user added is deleted from the
 * user's factoid file; any other factoid is proposed as a void through the current agent. The
 * constructor sets the label from the same isUser check that actionPerformed uses to choose
 * performDelete or performVoid. Both paths confirm through a modal dialog and report failures in a
 * message dialog instead of throwing.
 */
package org.cymetix.manager.object.action;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.cymetix.api.data.AnonymousObjectData;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.util.HyperlinkButton;

/**
 * Action to either delete an anonymous object's factoid if it is the
 * user's, or propose to void it otherwise.
 */
public class VoidAllFactoidsAction extends AddFactoidAction {
	
	AnonymousObjectData ao = null;
	
	public VoidAllFactoidsAction(AnonymousObjectData ao) {
		// The parent gets no object. The void proposal later uses the inherited object field as it
		// stands.
		super(null);
		
		this.ao = ao;
		
		// The label and the behaviour follow the same isUser check, so a user factoid reads Delete
		// and goes to performDelete.
		putValue(Action.NAME, ao.getFactoid().isUser()? "Delete" : "Void");
		putValue(Action.SMALL_ICON, FACTOID_ICON);
		putValue(Action.SHORT_DESCRIPTION, "Void the factoid that created " +
				"an anonymous object that is attached to the explicit parent object.");
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (ao.getFactoid().isUser())
			performDelete();
		else
			performVoid();
	}
	
	public void performVoid() {
		String[] summary = {
				"Are you sure you want to void this anonymous object's factoid?",
				"  Note: This is a proposal to void this factoid.",
				"  It was added by someone else and is part of the",
				"  baseline world already on the Running Reality",
				"  website."
		};
		String[] options = {"Cancel", "Confirm void"};
		Icon icon = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png"));
		// The options are Cancel then Confirm void, so index 1 is the confirm button. Closing the
		// dialog returns -1, which also aborts.
		int returnVal = JOptionPane.showOptionDialog(
				null, summary, "Confirm", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.INFORMATION_MESSAGE, icon, options, options[0]);
		// Only proceed on an explicit confirmation
		if (returnVal != 1)
			return;
		
		try {
			Directory.getCurrentAgent().propose(object,
					new org.cymetix.api.data.Void(ao.getFactoid()));
		} catch (Exception ex) {
			// A failed proposal is shown to the user and printed, not rethrown.
			JOptionPane.showMessageDialog(null,
					"There was a problem with this void.\n" + ex.getMessage(), "Warning",
					JOptionPane.WARNING_MESSAGE);
			ex.printStackTrace();
		}
	}
	
	public void performDelete() {
		try {
			// See if the world is editable
			World w = Directory.getCurrentWorld();
			// A read-only world or a missing world control layer aborts through the catch block,
			// which shows this message in an error dialog.
			if (!w.isEditable() || ApplicationFrame.getApplicationFrame()
					.getWorldControlLayer() == null) {
				throw new Exception("The world is read-only, so "
						+ "factoids can't be deleted.");
			}
			String message = "This is an experimental feature.\n"
					+ "The Running Reality engine can not \n"
					+ "unwind the changes from just one factoid.\n"
					+ "You can delete this anonymous object's factoid from \n"
					+ "the factoid list (but leave its effects in the engine), or\n"
					+ "you can also reload the world (flushing\n"
					+ " the engine and re-applying all your factoids).";
			final String DELETE = "Delete",
					DELETE_AND_RELOAD = "Delete and Reload", CANCEL = "Cancel";
			// These indices match the order of the three buttons. Cancel (2) and a closed dialog
			// (-1) fall through without changes.
			final int DELETE_SELECTION = 0, DELETE_AND_RELOAD_SELECTION = 1;
			Icon icon = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png"));
			int selection = JOptionPane.showOptionDialog(null,
					message, "Notice", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE, icon, new Object[] {DELETE,
							DELETE_AND_RELOAD, CANCEL}, DELETE);
			if (selection == DELETE_SELECTION
					|| selection == DELETE_AND_RELOAD_SELECTION) {
				// The factoid leaves the file before any reload. Clearing and reloading the world,
				// which the notice says re-applies the user's factoids, therefore no longer brings
				// it back. The in-memory factoid is then marked voided for both choices.
				w.persistence().myFactoidsXMLFile()
						.deleteFactoid(ao.getFactoid());
				ao.getFactoid().isVoided = true;
				if (selection == DELETE_AND_RELOAD_SELECTION) {
					w.clear();
					Directory.setCurrentWorld(w);
				}
			}
		} catch(Exception e) {
			JOptionPane.showMessageDialog(null, e.getMessage(),
					"Error Undoing Factoid", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Returns a new jButton component for the action.
	 */
	public JButton hyperlink(){
		return new HyperlinkButton(this);
	}
	
}
