/*
 * Changes the citation of a factoid by showing a CitationSelector preset to the current citation,
 * then proposing a copy of the factoid with the new citation and a Void of the original, both
 * through the current agent. The factoid comes from the constructor or, for an action built
 * without one, from the event source. A failed first proposal is reported in a sized HTML dialog
 * and the void is still attempted.
 */
package org.cymetix.manager.object.action;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.cymetix.api.data.Citation;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;
import org.cymetix.manager.util.selector.CitationSelector;

public class EditCitationFactoidAction extends AbstractAction {

	private Factoid factoid = null;
	
	public EditCitationFactoidAction() {
		putValue(Action.NAME, "Edit factoid citation");
		putValue(Action.SMALL_ICON, AddFactoidAction.FACTOID_ICON);
	}
	
	public EditCitationFactoidAction(Factoid f) {
		this();
		factoid = f;
		// Only the user's own factoids that are not yet voided enable the action.
		setEnabled(f.isUser() && !f.isVoided);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The event source is cast without a check, so it must be a Factoid when no factoid was
		// given.
		perform(factoid == null ? (Factoid)e.getSource() : factoid);
	}
	
	public void perform(Factoid f) {
		Factoid factoid = f;
		CitationSelector selector = new CitationSelector();
		selector.setCitation(factoid.citation);
		
		int result = JOptionPane.showConfirmDialog(null, selector, "Change the citation of the factoid", JOptionPane.DEFAULT_OPTION);
		Citation citation_revised = selector.getCitation();
		
		// The citation is compared by reference, so cancelling, an empty selection or the very
		// same Citation object ends here without any proposal.
		if ((result != JOptionPane.OK_OPTION)
			||
		    (citation_revised == null)
		    ||
		    (citation_revised == factoid.citation)) {
			return;
		}
		
		try {
			// The object is looked up from the factoid's object reference so the revised copy
			// lands on the same object.
			RRObject object = Directory.getCurrentWorld().object(factoid.object);

			Factoid factoid_revised = new Factoid(object.name(), factoid.date, factoid.content, citation_revised);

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
			// The original is voided even when the revised factoid was rejected above.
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
