/*
 * Applies the photo and summary from a WikiDataLoader to the PhotoSidebar on the event thread,
 * resizes the text area to fit, and shrinks the panel when nothing was found.
 */
package org.cymetix.manager.object.view;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

import org.cymetix.api.object.RRObject;

class WikiDataUpdater implements Runnable {

	final PhotoSidebar sidebar;
	final RRObject object;
	final ImageIcon icon;
	final String summaryText;

	WikiDataUpdater(final PhotoSidebar sidebar, final RRObject object, final ImageIcon icon, final String s) {
		this.sidebar = sidebar;
		this.object = object;
		this.icon = icon;
		this.summaryText = s;
	}

	public void run() {
		// If no longer asked to display the same object, this is obsolete data and should be thrown away
		if (sidebar.selectedObject != object) {
			return;
		}

		try {

			// Update contents
			if (icon != null) {
				sidebar.jPhotoLabel.setIcon(icon);
				// The photo's preferred height is capped at 200; a 290x450 scaled image gets a
				// height of 200.
				sidebar.jPhotoLabel.setPreferredSize(new Dimension(sidebar.jPhotoLabel.getWidth(), Math.min(icon.getIconHeight(), 200)));
			} else {
				sidebar.jPhotoLabel.setVisible(false);
			}
			// A summary of 10 or fewer characters hides the text area but does not trigger
			// minimizing below, which needs a null or empty summary.
			if (summaryText != null && summaryText.length() > 10) {
				sidebar.jSummaryTextScrollPane.setVisible(true);
				sidebar.jSummaryTextLabel.setText("<html><body>" + summaryText + " <span style=\"color:#999999\">Wikipedia</span>");
				// The scroll pane is sized to the label's height up to 150 pixels, beyond which
				// the text scrolls.
				if (sidebar.jSummaryTextLabel.getPreferredSize().height < 150) {
					sidebar.jSummaryTextScrollPane.setPreferredSize(new Dimension(sidebar.jSummaryTextScrollPane.getPreferredSize().width, sidebar.jSummaryTextLabel.getPreferredSize().height));
				} else {
					sidebar.jSummaryTextScrollPane.setPreferredSize(new Dimension(sidebar.jSummaryTextScrollPane.getPreferredSize().width, 150));
				}
				sidebar.jSummaryTextScrollPane.setMaximumSize(null);
			} else {
				sidebar.jSummaryTextScrollPane.setPreferredSize(new Dimension(sidebar.jSummaryTextScrollPane.getPreferredSize().width, 0));
				sidebar.jSummaryTextScrollPane.setMaximumSize(new Dimension(sidebar.jSummaryTextScrollPane.getPreferredSize().width, 0));
				sidebar.jSummaryTextScrollPane.setVisible(false);
			}
			if (icon == null && (summaryText == null || summaryText.isEmpty())) {
				sidebar.minimizeSize();
				// maximizeListener must be set here, since it is called without a null check.
				sidebar.maximizeListener.actionPerformed(new ActionEvent(this, 0, "Minimize"));
			}

			sidebar.getLayout().layoutContainer(sidebar);

		} catch (Exception ignore) {
			// Exceptions are printed rather than thrown, so a layout failure does not escape into
			// the event thread.
			ignore.printStackTrace();
		}
	}
}
