/*
 * Changes the date of a factoid: it asks for a new date in a text dialog prefilled with the
 * current one, parses it as a Running Reality date or else as ISO 8601, then proposes a copy of
 * the factoid with that date and a Void of the original through the current agent. The factoid
 * comes from the constructor or, without one, from the event source. A rejected copy is reported
 * in a sized HTML dialog and the original is still voided.
 */
package org.cymetix.manager.object.action;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;

public class EditDateFactoidAction extends AbstractAction {

	private Factoid factoid = null;
	
	public EditDateFactoidAction() {
		putValue(Action.NAME, "Edit factoid date");
		putValue(Action.SMALL_ICON, AddFactoidAction.FACTOID_ICON);
	}
	
	public EditDateFactoidAction(Factoid f) {
		this();
		factoid = f;
		setEnabled(f.isUser() && !f.isVoided);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		perform(factoid == null ? (Factoid)e.getSource() : factoid);
	}
	
	public void perform(Factoid f) {
		Factoid factoid = f;
		CalendarDate date_revised = factoid.date;
		
		// Cancelling returns null, and an empty entry is treated the same way as no change.
		String date_revised_raw = JOptionPane.showInputDialog(null,
				"Change the date shown by the layer",
				date_revised.toString());
		
		if ((date_revised_raw == null) || (date_revised_raw.isEmpty())) {
			return;
		}
		
		try {
			// fromString2 is tried first; only if it throws is the ISO 8601 parser used, and an
			// empty Optional from that parser counts as a failure through orElseThrow.
			date_revised = CalendarDate.fromString2(date_revised_raw);
		} catch (Exception e) {
			try {
				date_revised = CalendarDate.fromISO8601String(date_revised_raw).orElseThrow();
			} catch (Exception e1) {
				// The exception printed is the one from the first parser.
				e.printStackTrace();
				
				JOptionPane.showMessageDialog(null,
						"The date is not in Running Reality\n" +
						"or ISO8601 format.",
						"Date Format Error",
					    JOptionPane.ERROR_MESSAGE); 
				return;
			}
		}
		
		// The dates are compared by reference, so only a null parse result or the very same date
		// object skips the edit.
		if ((date_revised == null) || (date_revised == factoid.date)) {
			return;
		}
		
		try {
			RRObject object = Directory.getCurrentWorld().object(factoid.object);

			Factoid factoid_revised = new Factoid(object.name(), date_revised, factoid.content, factoid.citation);

			try {
				Directory.getCurrentAgent().propose(object, factoid_revised);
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
			// Runs after the copy is proposed, whether or not that proposal succeeded.
			try {
				Directory.getCurrentAgent().propose(object, new org.cymetix.api.data.Void(f));
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(null, "There was a problem removing the original factoid.\n A new, copied factoid with the new date has still been created.", "Warning", JOptionPane.WARNING_MESSAGE);
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
