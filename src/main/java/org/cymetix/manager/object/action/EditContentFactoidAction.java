/*
 * Pastes the factoid held on the system clipboard onto an object: it reads the FactoidTransfer
 * flavor, rebuilds the factoid with the target object's name but the copied date, content and
 * citation, and proposes it through the current agent. The target comes from the event source when
 * that is an RRObject, otherwise from the object of the factoid given to the constructor. Proposal
 * failures are shown in a sized HTML dialog, and a clipboard without a factoid leads to nothing.
 */
package org.cymetix.manager.object.action;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.util.FactoidTransfer;

/**
 * EditContentFactoidAction pastes a factoid from the clipboard onto an object.
 * When built for a factoid it is always disabled.
 */
public class EditContentFactoidAction extends AbstractAction {

	private Factoid factoid = null;
	
	public EditContentFactoidAction() {
		putValue(Action.NAME, "Edit factoid content");
		putValue(Action.SMALL_ICON, AddFactoidAction.FACTOID_ICON);
	}
	
	public EditContentFactoidAction(Factoid f) {
		this();
		factoid = f;
		setEnabled(f.isUser() && !f.isVoided);
		setEnabled(false);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof RRObject) {
			perform((RRObject)e.getSource());
		} else if (factoid.object != null) {
			perform(Directory.getCurrentWorld().object(factoid.object));
		}
	}
	
	public void perform(RRObject object) {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

		try {
			// Other clipboard failures, such as an unavailable clipboard or an IOException, fall
			// to the generic catch below and are only printed.
			Factoid copied = (Factoid)clipboard.getData(FactoidTransfer.FactoidDataFlavor);
			
			// Only the object name changes, so the copied date, content and citation are moved
			// onto the target object.
			Factoid pasted = new Factoid(object.name(), copied.date, copied.content, copied.citation);
			
			try {
				Directory.getCurrentAgent().propose(object, pasted);
			} catch (Exception ex) {
				String snippet = ex.getMessage();

				if ((snippet == null) || (snippet.length() == 0)) {
					snippet = "A " + ex.getClass() + " occurred during factoid injection.";
				}
				if (snippet.contains("the return value of \"org.cymetix.api.agent.Proposal.getProposerState()\" is null")) {
					// Replace this engine failure with a readable explanation.
					snippet = "This factoid was outside the timeline bounds of the object and the timeline could not be extended due to another factoid.";
				}

				// Messages over 2000 characters are cut to their first 2000 so the dialog text
				// stays bounded.
				if (snippet.length() > 2_000) {
					snippet = ex.getMessage().substring(0, 2_000);
				}

				JLabel summary = new JLabel("""
				    <html><body>There was a problem with this factoid:
				    <br><br>%s<br><br>
				    However it has still been saved. You may edit it later or edit the conflicting factoid.
				""".formatted(snippet).trim());
				summary.setPreferredSize(new Dimension(400, 300));

				JOptionPane.showMessageDialog(null,
						summary,
						"Warning",
						JOptionPane.WARNING_MESSAGE);
				ex.printStackTrace();				
			}
		} catch (UnsupportedFlavorException ufe) {
			// The clipboard does not hold a factoid, so there is nothing to paste.
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
