/*
 * Copies factoids from the application clipboard onto a target object by proposing new factoids
 * through the current agent. The target comes from the constructor or, failing that, from the
 * source of the first action event, and stays fixed afterwards. Each copy is renamed to the target
 * object. If its date lies outside the object's timeline, the user may type a new date. If the
 * date falls before an existing creation factoid, the user may void that one first. Then the copy
 * is proposed, and any proposal failure is shown as a warning rather than thrown.
 */
package org.cymetix.manager.object.action;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.object.RRObject;
import org.cymetix.kernal.Directory;
import org.cymetix.kernal.engine.tools.DuplicationAssistant;
import org.cymetix.kernal.io.Source;
import org.cymetix.manager.util.Clipboard;
import org.cymetix.manager.util.UIReference;

public class PasteFactoidAction extends AbstractAction {

	/**
	 * Stays null until a constructor or the first actionPerformed sets it, and isEnabled reports
	 * false while it is null.
	 */
	private RRObject object = null;

	public PasteFactoidAction() {
		this.putValue("Name", "Paste factoid");
		this.putValue("SmallIcon", UIReference.ICON_PASTE);
	}

	public PasteFactoidAction(RRObject o) {
		this();
		this.object = o;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Once set, later event sources are ignored; without a preset object the event source must
		// be an RRObject or the cast fails.
		this.object = object == null ? (RRObject) e.getSource() : object;
		this.perform();
	}

	@Override
	public boolean isEnabled() {
		if(object == null) {
			return false;
		}

		return Clipboard.getClipboard().hasFactoid();
	}

	public void perform() {
		try {
			
			Clipboard c = Clipboard.getClipboard();
			// perform(Factoid) catches its own exceptions, so one failing factoid does not stop
			// the rest; this catch only covers reading the clipboard.
			c.getFactoids().forEach(f -> perform(f));

		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void perform(Factoid factoid) {

		try {

			if(object == null || factoid == null) {
				return;
			}

			// The copy takes the target's name but the clipboard factoid's date, content and
			// citation; only the copy's date is changed later.
			Factoid pasted = new Factoid(object.name(), factoid.date, factoid.content, factoid.citation);
			Icon icon = new ImageIcon(Source.getIcon("/org/cymetix/manager/palette/iconset1/factoid.png"));

			if(DuplicationAssistant.dateIsOutsideTimeline(pasted.date, object)) {
				JLabel summary = new JLabel("""
				    <html><body>This factoid on %s is outside the object's timeline. How do you want to handle this?
				""".formatted(pasted.date).trim());
				summary.setPreferredSize(new Dimension(350, 100));
				String[] pasteOptions = { "I want to update it", "Paste it as is" };
				// Option 0 revises the date; "Paste it as is" or closing the dialog (returns -1)
				// keeps the original date and carries on.
				int choice = JOptionPane.showOptionDialog(null, // Parent component
				    summary, // Message
				    "Confirm", // Title
				    JOptionPane.OK_CANCEL_OPTION, // Option type
				    JOptionPane.INFORMATION_MESSAGE, // Message type
				    icon, // Custom icon
				    pasteOptions, // Options
				    pasteOptions[0] // Default option
				);

				if(choice == 0) {
					// The input field is pre-filled with the clipboard factoid's date.
					CalendarDate date_revised = factoid.date;
					String date_revised_raw = JOptionPane.showInputDialog(null,
					    "Change the date of the pasted factoid", date_revised.toString());

					// Cancel or an empty entry abandons this factoid entirely; nothing is
					// proposed.
					if(date_revised_raw == null || date_revised_raw.isEmpty()) {
						return; // user hit cancel or left the field blank
					}

					// The text is parsed with fromString2 first, and the ISO 8601 parser is tried
					// only if that throws; whichever succeeds is converted with toFixedDate before
					// it replaces the copy's date.
					try {
						date_revised = CalendarDate.fromString2(date_revised_raw);
						pasted.date = date_revised.toFixedDate();
					} catch (Exception e) {
						try {
							date_revised = CalendarDate.fromISO8601String(date_revised_raw).orElseThrow();
							pasted.date = date_revised.toFixedDate();
						} catch (Exception ee) {
							e.printStackTrace();
							JOptionPane.showMessageDialog(null, """
									The date is not in Running Reality
									or ISO8601 format.""", "Date Format Error",
									JOptionPane.ERROR_MESSAGE);
							// If both parsers fail, the factoid is dropped after the error dialog.
							return;
						}

					}
				}

			}

			// Holds creation factoids the user agreed to remove; ifPresent adds at most one.
			ArrayList<Factoid> factoidsToVoid = new ArrayList<>(2);

			DuplicationAssistant.identifyConflictingCreationFactoid(object, pasted.date).ifPresent(f -> {
				// The wording says delete for user factoids and void for others, but both cases
				// are handled below by proposing a Void.
				String action = f.isUser() ? "delete" : "void";
				JLabel creationSummary = new JLabel("""
					    <html><body>This factoid is before an existing creation
					    factoid on %s and therefore before the objects's timeline starts.
					    Would you like to %s that creation factoid now?
					""".formatted(f.date, action).trim());
				creationSummary.setPreferredSize(new Dimension(350, 100));
				String[] creationOptions = { "Yes, " + action + " it", "No, leave the creation factoid" };
				int creationChoice = JOptionPane.showOptionDialog(null, creationSummary, "Confirm",
				    JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, icon, creationOptions,
				    creationOptions[0]);

				if(creationChoice == 0) {
					factoidsToVoid.add(f);
				}
			});

			// Voids are proposed before the pasted factoid, so the creation factoid is gone by the
			// time the earlier-dated copy is proposed.
			factoidsToVoid.forEach(f -> {
				try {
					Directory.getCurrentAgent().propose(object, new org.cymetix.api.data.Void(f));
				} catch (Exception ee) {
					JOptionPane.showMessageDialog(null, """
							There was a problem with this void.
							However it has still been saved.""",
							"Warning", JOptionPane.WARNING_MESSAGE);
					ee.printStackTrace();
				}
			});

			try {
				Directory.getCurrentAgent().propose(object, pasted);
			} catch (Exception ex) {
				// A null or empty message falls back to naming the exception class.
				String snippet = ex.getMessage();
				if(snippet == null || snippet.length() == 0) {
					snippet = "A " + ex.getClass() + " occurred during factoid injection.";
				}

				// This specific null-state message is replaced with a plain explanation about
				// timeline bounds.
				if(snippet.contains(
						"the return value of \"org.cymetix.api.agent.Proposal.getProposerState()\" is null")) {
					snippet = "This factoid was outside the timeline bounds of the object "
							+ "and the timeline could not be extended due to another factoid.";
				}

				// Only a raw exception message can exceed 2000 characters, so truncation is taken
				// from getMessage directly.
				if(snippet.length() > 2000) {
					snippet = ex.getMessage().substring(0, 2000);
				}

				JLabel summary = new JLabel("""
				    <html><body>There was a problem with this factoid:
				    <br><br>%s<br><br>
				    However it has still been saved. You may edit it later or edit the conflicting factoid.
				""".formatted(snippet).trim());
				summary.setPreferredSize(new Dimension(400, 300));
				JOptionPane.showMessageDialog(null, summary, "Warning", JOptionPane.WARNING_MESSAGE);
				ex.printStackTrace();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

}
