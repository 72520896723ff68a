/*
 * Deletes one factoid or a list of factoids by proposing, through the current agent, a Void
 * wrapping each factoid for the target object, with the wait cursor shown meanwhile. The
 * constructors fix the target and enable the action only when every factoid is the user's; the
 * chained addListener and active calls then set the listener and may replace that enabled state.
 * When the action fires, perform sends the proposals and then notifies the listener with a fresh
 * SidebarEvent. The deprecated perform_old instead asks through a dialog and removes the factoid
 * from the world's own factoid file.
 */
package org.cymetix.manager.object.action;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import org.cymetix.api.agent.ProposalException;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.world.World;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.ApplicationFrame;
import org.cymetix.manager.sidebar.SidebarEvent;
import org.cymetix.manager.sidebar.SidebarListener;
import org.cymetix.manager.util.UIReference;

/**
 * DeleteFactoidAction removes a factoid by getting the engine to record
 * a proposal of the VOID pseudo-fact for it.
 */
public class DeleteFactoidAction extends AbstractAction {

	/**
	 * Object the Void proposals are made against; stays null for the no-argument constructor.
	 */
	private RRObject object = null;
	/**
	 * When list is also set, perform uses the list and ignores this field.
	 */
	private Factoid factoid = null;
	private List<Factoid> list = null;
	
	/**
	 * Set through addListener; in perform_old it runs after the dialog whichever button was
	 * chosen.
	 */
	protected SidebarListener editorActionListener = null;
	
	public DeleteFactoidAction() {
		putValue(Action.NAME, "Delete factoid");
		putValue(Action.SHORT_DESCRIPTION, "Delete a factoid if it is yours, propose to void it if it is part of the baseline.");
		putValue(Action.SMALL_ICON, UIReference.ICON_DELETE);
	}
	
	public DeleteFactoidAction(RRObject object, Factoid f) {
		this();
		this.object = object;
		factoid = f;
		// Only the user's own factoid enables the action by default; active can later replace this
		// state.
		setEnabled(f.isUser());
	}
	
	public DeleteFactoidAction(RRObject object, List<Factoid> list) {
		this();
		this.object = object;
		this.list = list;
		// allMatch is true for an empty list, so an empty list gives an enabled action that
		// proposes nothing and still notifies the listener.
		setEnabled(list.stream().allMatch((f) -> {
			return f.isUser();
		}));
		// One entry keeps the singular name; two or more switch to the plural.
		putValue(Action.NAME, (list.size() > 1 ? "Delete factoids" : "Delete factoid"));
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// A shared action built without a factoid takes the one carried as the event source for
		// this event only.
		Factoid given = factoid;
		if ((factoid == null) && (list == null) && (e.getSource() instanceof Factoid)) {
			factoid = (Factoid)e.getSource();
		}
		
		perform();
		// Restoring the saved value keeps a factoid taken from one event from being reused by the
		// next.
		factoid = given;
	}

	@Deprecated
	public void perform_old(Factoid f) {
		
		try {
			World world = Directory.getCurrentWorld();
			
			// A world that is not editable, or a frame without a world control layer, ends in the
			// catch below as an error dialog.
			if ((!world.isEditable())
					||
				(ApplicationFrame.getApplicationFrame().getWorldControlLayer() == null)) {
				throw new Exception("The world is read-only, so factoids can't be deleted.");
			} else {
				String message = "This is an experimental feature.\n" +
								 "The Running Reality engine can not \n" +
								 "unwind the changes from just one factoid.\n" +
								 "You can delete this factoid from \n" +
								 "the factoid list (but leave its effects in the engine), or\n" +
								 "you can also reload the world (flushing\n the engine and re-applying all your factoids).";

				String DELETE = "Delete";
				String DELETE_AND_RELOAD = "Delete and Reload";
				String CANCEL = "Cancel";
				int DELETE_SELECTION = 0;
				int DELETE_AND_RELOAD_SELECTION = 1;

				Icon icon = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png"));

				Object[] options = { DELETE, DELETE_AND_RELOAD, CANCEL };
				int selection = JOptionPane.showOptionDialog(
						null,
						message,
						"Notice",
						JOptionPane.OK_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE,
						icon, options, DELETE);

				// The indices match the options array; Cancel (2) or closing the dialog (-1)
				// leaves the factoid untouched.
				if ((selection == DELETE_SELECTION) || (selection == DELETE_AND_RELOAD_SELECTION)) {
					world.persistence().myFactoidsXMLFile().deleteFactoid(f);
					f.isVoided = true;
					
					if (selection == DELETE_AND_RELOAD_SELECTION) {
						world.clear();
						Directory.setCurrentWorld(world);
					}
				}
				
				if (editorActionListener != null) {
					editorActionListener.actionPerformed(new SidebarEvent());
				}
			}
		
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), "Error Undoing Factoid", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Proposes the VOID pseudo-fact for the factoid, or for each factoid of the list. The listener runs only when the
	 * proposal succeeds, and the cursor is restored even on failure.
	 */
	public void perform() {
		try {
			ApplicationFrame.getApplicationFrame().setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
			// With no list, the single factoid is wrapped by List.of, which throws
			// NullPointerException if factoid is also null; only ProposalException is caught here.
			// A ProposalException stops the loop, so later factoids of the list are not proposed.
			for (Factoid f : list != null ? list : List.of(factoid)) {
				Directory.getCurrentAgent().propose(object, new org.cymetix.api.data.Void(f));
			}
			
			if (editorActionListener != null) {
				editorActionListener.actionPerformed(new SidebarEvent());
			}
		} catch (ProposalException ex) {
			JOptionPane.showMessageDialog(null, "There was a problem removing this factoid.\n" + ex.getMessage(), "Warning", JOptionPane.WARNING_MESSAGE);
			ex.printStackTrace();
		} finally {
			ApplicationFrame.getApplicationFrame().setCursor(java.awt.Cursor.getDefaultCursor());
		}
	}
	
	public static void delete(RRObject o, Factoid f) {
		// perform runs whatever the enabled state is, so this helper also proposes voids for
		// factoids that are not the user's.
		new DeleteFactoidAction(o, f).perform();
	}
	
	public DeleteFactoidAction addListener(SidebarListener listener) {
		this.editorActionListener = listener;
		return this;
	}
	
	public DeleteFactoidAction active(boolean isWorldEditable) {
		// Replaces the state computed by the constructor and returns this so the call can be
		// chained after construction.
		setEnabled(isWorldEditable);
		return this;
	}

}
