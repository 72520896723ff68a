/*
 * Runs a blocking lookup on a virtual thread while an application-modal dialog with an
 * indeterminate progress bar holds the user on the event thread, then returns the lookup's result
 * or rethrows its failure there. The public overloads turn Overpass query limits into a
 * millisecond timeout and delegate to the package-private run. Either a one-shot Swing Timer (on
 * timeout) or the worker thread (on completion) disposes the dialog, and that is what lets
 * setVisible return. showError turns a failure into an error dialog with a heading chosen by
 * failure kind.
 */
package org.cymetix.manager.object.action;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Window;
import java.io.InterruptedIOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.cymetix.manager.resource.parse.osm.OSMOverpassException;
import org.cymetix.manager.resource.parse.osm.OSMOverpassQuery;

public final class OSMLookupAction {

	private OSMLookupAction() {
	}

	/**
	 * Uses the lookup timeout of the AREA limits.
	 */
	public static <T> T run(Component parent, Callable<T> lookup) throws Exception {
		return run(parent, lookup, OSMOverpassQuery.Limits.AREA);
	}

	public static <T> T run(Component parent, Callable<T> lookup, OSMOverpassQuery.Limits limits)
		throws Exception {
		// The duration is narrowed to int milliseconds because Swing's Timer takes an int delay.
		return run(parent, lookup, (int)limits.lookupTimeout().toMillis());
	}

	static <T> T run(Component parent, Callable<T> lookup, int timeoutMillis) throws Exception {
		// The modal dialog, the Timer callback and the read of timedOut all rely on running on the
		// event thread, so the unsynchronized flag is written and read on one thread.
		if (!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException("Start an OSM import on the Swing event thread");
		}

		// A null parent or one outside any window gives a null owner, so the dialog has no owner
		// and no cursor is changed or restored.
		Window owner = parent instanceof Window window ? window : SwingUtilities.getWindowAncestor(parent);
		Cursor previous = owner == null ? null : owner.getCursor();
		JDialog dialog = new JDialog(owner, "OpenStreetMap lookup", Dialog.ModalityType.APPLICATION_MODAL);
		JPanel content = new JPanel(new BorderLayout(0, 12));
		content.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));
		content.add(new JLabel("Retrieving OpenStreetMap data…"), BorderLayout.NORTH);
		JProgressBar progress = new JProgressBar();
		progress.setIndeterminate(true);
		content.add(progress, BorderLayout.CENTER);
		dialog.setContentPane(content);
		// The close button does nothing, so the dialog ends only through the timer, the worker or
		// the finally block.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.setResizable(false);
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		FutureTask<T> task = new FutureTask<>(lookup);
		// One-element array so the timer lambda can set the flag; it is read after the modal call
		// returns.
		boolean[] timedOut = new boolean[] { false };
		Timer timeout = new Timer(timeoutMillis, event -> {
			timedOut[0] = true;
			task.cancel(true);
			dialog.dispose();
		});
		timeout.setRepeats(false);

		try {
			if (owner != null) {
				owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}
			timeout.start();
			// FutureTask.run stores any exception instead of throwing, and the finally queues
			// dispose on the event thread, so the modal loop ends after success, failure or
			// cancellation alike.
			Thread.ofVirtual().name("OpenStreetMap lookup").start(() -> {
				try {
					task.run();
				} finally {
					SwingUtilities.invokeLater(dialog::dispose);
				}
			});
			// Blocks here, still pumping events, until the dialog is disposed.
			dialog.setVisible(true);
			// Timeout is checked first, so a timeout is reported as an Overpass timeout even if
			// the task finished at the same moment.
			if (timedOut[0])throw OSMOverpassException.timeout(null);
			// Reaching here with the task unfinished means the dialog closed for some other
			// reason, and that is reported as a cancelled read.
			if (!task.isDone())throw new InterruptedIOException("OpenStreetMap lookup cancelled");
			return task.get();
		} catch (ExecutionException failed) {
			// Exceptions the lookup threw are rethrown unchanged; only non-Exception throwables
			// get wrapped.
			if (failed.getCause() instanceof Exception exception)throw exception;
			throw new IllegalStateException("OpenStreetMap lookup failed", failed.getCause());
		} finally {
			// The finally stops the timer so it cannot fire later, cancels and interrupts a
			// still-running task (no effect once done), disposes the dialog again, which is
			// harmless, and restores the owner's cursor.
			timeout.stop();
			task.cancel(true);
			dialog.dispose();
			if (owner != null) {
				owner.setCursor(previous);
			}
		}
	}

	/**
	 * Overpass failures supply their own user message and a heading per kind (connection, server,
	 * timeout); any other exception gets a generic message under a data-error heading. The stack
	 * trace is printed first.
	 */
	public static void showError(Component parent, Exception failure) {
		failure.printStackTrace();
		String message = failure instanceof OSMOverpassException overpass ? overpass.userMessage()
			: "Could not read the OpenStreetMap results.\nPlease try again later.";
		String heading = switch (failure) {
			case OSMOverpassException overpass -> switch (overpass.kind()) {
				case CONNECTION -> "Network connectivity problem";
				case SERVER -> "OpenStreetMap server problem";
				case TIMEOUT -> "OpenStreetMap lookup timed out";
			};
			default -> "OpenStreetMap data error";
		};
		JOptionPane.showMessageDialog(parent, message, heading, JOptionPane.ERROR_MESSAGE);
	}
}
