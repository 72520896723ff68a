/*
 * Adapts DJL Progress callbacks to a Swing ProgressMonitor. Raw progress is mapped onto the
 * percent range set by stage, and Swing calls run on the event dispatch thread. Cancelling the
 * monitor, or interrupting the reporting thread, makes the next callback throw a
 * CancellationException, which aborts the loading in progress.
 */
package org.cymetix.manager.resource.analysis;

import ai.djl.util.Progress;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

final class ModelLoadingProgress implements Progress {
    private final ProgressMonitor monitor;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private long current;
    /**
     * maximum defaults to 100 and start and end to 0 and 99, so unstaged progress fills almost the
     * whole bar.
     */
    private long maximum = 100;
    private int start;
    private int end = 99;
    private int lastPercent = -1;
    private long lastUpdate;
    private String note;
    /**
     * Once stage has been called, messages passed to reset or update no longer replace the note.
     */
    private boolean staged;

    ModelLoadingProgress(ProgressMonitor monitor) {
        this.monitor = monitor;
    }

    /**
     * Sets the percent window for the next phase and restarts its progress at 0, so each reset or
     * update after this fills only start to end.
     */
    void stage(String note, int start, int end) {
        staged = true;
        this.note = note;
        this.start = start;
        this.end = end;
        current = 0;
        lastPercent = -1;
        publish();
    }

    void checkCancelled() {
        // Skips the monitor query when the thread is already interrupted; checkInterruption then
        // throws either way.
        if (monitor != null && !Thread.currentThread().isInterrupted()) {
            try {
                if (SwingUtilities.isEventDispatchThread()) {
                    cancelled.set(monitor.isCanceled());
                }
                else {
                    // Reads the monitor synchronously on the event dispatch thread, so the check
                    // reflects its state before this method returns.
                    SwingUtilities.invokeAndWait(() -> cancelled.set(monitor.isCanceled()));
                }
            }
            catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            catch (InvocationTargetException ex) {
                throw new IllegalStateException("Cannot read OCR progress monitor.", ex.getCause());
            }
        }
        checkInterruption();
    }

    private void checkInterruption() {
        if (Thread.currentThread().isInterrupted() || cancelled.get()) {
            throw new CancellationException("OCR cancelled.");
        }
    }

    public void reset(String message, long max) {
        reset(message, max, null);
    }

    /**
     * The monitor's maximum stays at 100 because percents, not raw counts, are published. A max of
     * zero or less is raised to 1 so that the division in publish stays finite.
     */
    public void reset(String message, long max, String trailingMessage) {
        if (!staged) {
            note = trailingMessage == null ? message : trailingMessage;
        }
        if (monitor != null) {
            SwingUtilities.invokeLater(() -> monitor.setMaximum(100));
        }
        current = 0;
        maximum = Math.max(1, max);
        lastPercent = -1;
        publish();
    }

    public void start(long initialProgress) {
        update(initialProgress);
    }

    public void end() {
        update(maximum);
    }

    public void increment(long amount) {
        // Negative amounts are treated as 0, so progress never moves backwards through increment.
        update(current + Math.max(0, amount));
    }

    public void update(long progress) {
        update(progress, null);
    }

    public void update(long progress, String message) {
        if (!staged && message != null) {
            note = message;
        }
        current = progress;
        publish();
    }

    /**
     * The interruption check comes first, so every progress callback can abort the load.
     */
    private void publish() {
        checkInterruption();
        // Maps progress into the current stage's percent range
        int percent = start + (int) Math.max(0,
                Math.min(end - start, ((double) current / maximum) * (end - start)));
        long now = System.nanoTime();
        // Skips repeated updates of the same percentage within 100 ms
        if (percent == lastPercent && now - lastUpdate < 100_000_000L) return;
        lastUpdate = now;
        lastPercent = percent;
        // The note is copied now because stage or update may change the field before the queued
        // task runs.
        String status = note;
        if (monitor != null) {
            SwingUtilities.invokeLater(() -> {
                // Rereads cancellation on the event dispatch thread, so the next checkInterruption
                // sees it; a cancelled monitor gets no further updates.
                cancelled.set(monitor.isCanceled());
                if (!cancelled.get()) {
                    monitor.setNote(status);
                    monitor.setProgress(percent);
                }
            });
        }
    }
}
