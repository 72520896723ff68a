/*
 * Shows a 500x80 progress bar in a "Deploy" dialog and exposes a ProgressListener whose callbacks
 * update it. Each progress() call queues onto the Swing event thread a new percentage and a
 * transferred and error count, and complete() queues closing the dialog and then hands the
 * listener to onComplete.
 */
package org.cymetix.manager.util;

import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProgressListenerBasicViewer {

	public final ProgressListener listener;

	public static interface ProgressListenerComplete {
		public void notify(ProgressListener l);
	}

	public ProgressListenerBasicViewer(final ProgressListenerComplete onComplete) {
		final JProgressBar bar = new JProgressBar();
		bar.setPreferredSize(new Dimension(500, 80));
		bar.setBorder(BorderFactory.createEmptyBorder(30, 30, 30, 30));
		bar.setStringPainted(true);
		bar.setString("Initializing server connection...");
		final DialogFrame dialog = DialogFrame.show(bar, null, "Deploy");
		listener = new ProgressListener() {
			public void progress() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Whole-number percent done, e.g. 30 of 120 transferred gives 3000 / 120 =
						// 25.
						bar.setValue((int) (transferred * 100L / total2transfer));
						bar.setString("Transferred " + transferred + " objects with " + errors + " errors");
					}
				});
			}
			public void complete() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						dialog.close();
						onComplete.notify(ProgressListenerBasicViewer.this.listener);
			        }
		        });
			}
		};
	}

}
