/*
 * Proposes a void for one factoid or a list of factoids through the current agent, after a
 * confirmation dialog. The action starts enabled only when every given factoid is the user's,
 * though active can later override that with the world's editability. When built without a
 * factoid, actionPerformed uses the event source as the factoid for that single call. An optional
 * sidebar listener is notified after the proposals.
 */
package org.cymetix.manager.object.action;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.sidebar.SidebarEvent;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.util.UIReference;

@Deprecated
public class VoidFactoidAction extends AbstractAction {
	
	private Factoid factoid = null;
	private List<Factoid> list = null;
	
	protected SidebarListener editorActionListener = null;
	
	public VoidFactoidAction() {
		putValue(NAME, "Void factoid");
		putValue(SHORT_DESCRIPTION, "Delete a factoid if it is yours, propose to void it if it is part of the baseline.");
		putValue(SMALL_ICON, UIReference.ICON_DELETE);
	}
	
	public VoidFactoidAction(Factoid f) {
		this();
		factoid = f;
		setEnabled(f.isUser());
	}
	
	public VoidFactoidAction(List<Factoid> list) {
		this();
		this.list = list;
		// allMatch is true for an empty list, so an empty list leaves the action enabled.
		setEnabled(list.stream().allMatch(f -> f.isUser()));
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Without a factoid from the constructor, the event source must be a Factoid. It is used
		// for this event only.
		Factoid given = factoid;
		// When a list was given, perform works on the list and the swapped-in factoid is not used.
		factoid = factoid == null? (Factoid)e.getSource() : factoid;
		perform();
		factoid = given;
	}
	
	public void perform() {
		List<Factoid> factoids = list != null ? list : List.of(factoid);
		// All proposals target the object of the first factoid. With neither a factoid nor a list,
		// List.of throws on the null factoid.
		RRObject o = Directory.getCurrentWorld().object(factoids.getFirst().object);
		
		String[] summary = {
				"Are you sure you want to void this factoid?",
				"  Note: This is a proposal to void this factoid.",
				"  It was added by someone else and is part of the",
				"  baseline world already on the Running Reality",
				"  website."
		};
		String[] options = {"Cancel", "Confirm void"};
		Icon icon = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png"));
		
		int returnVal = JOptionPane.showOptionDialog(
				null, summary, "Confirm", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.INFORMATION_MESSAGE, icon, options, options[0]);
		// Only proceed on an explicit confirmation
		if (returnVal != 1)
			return;
		
		try {
			// A failing proposal ends the loop, so later factoids in the list are not proposed.
			for (Factoid f : factoids) {
				Directory.getCurrentAgent().propose(o, new org.cymetix.api.data.Void(f));
			}
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(null,
					"There was a problem with this void.\n" + ex.getMessage(),
					"Warning", JOptionPane.WARNING_MESSAGE);
			ex.printStackTrace();
		}
		
		// Reached after the proposals even when one failed, but not when the dialog was cancelled.
		if (editorActionListener != null) {
			editorActionListener.actionPerformed(new SidebarEvent());
		}
	}
	
	/**
	 * Replaces any earlier listener and returns this for chaining.
	 */
	public VoidFactoidAction addListener(SidebarListener listener) {
		this.editorActionListener = listener;
		return this;
	}
	
	public VoidFactoidAction active(boolean isWorldEditable) {
		this.setEnabled(isWorldEditable);
		return this;
	}
	
}
