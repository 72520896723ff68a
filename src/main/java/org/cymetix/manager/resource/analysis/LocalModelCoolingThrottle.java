/*
 * Serialises local model runs through one shared monitor, LOCK. Callers pair beforeAnalysis with
 * afterAnalysis, and every static field is read or changed only while LOCK is held.
 */
package org.cymetix.manager.resource.analysis;

import java.util.function.Consumer;

/**
 * Lets only one local model analysis run at a time, with a pause after each one
 * and a longer pause after every tenth.
 */
final class LocalModelCoolingThrottle {
    private static final Object LOCK = new Object();
    private static final long SHORT_COOLDOWN_MS = 30_000;
    private static final long EXTENDED_COOLDOWN_MS = 120_000;
    private static final int EXTENDED_COOLDOWN_FREQUENCY = 10;

    private static boolean analysisActive = false;
    /**
     * Starts at 0, so the first call never waits for a cooldown.
     */
    private static long nextAllowedStartAt = 0;
    private static long completedAnalysisCount = 0;

    private LocalModelCoolingThrottle() {
    }

    /**
     * Loops until no run is active and the cooldown has passed, waking at least once a second to
     * repost status. The notifyAll in afterAnalysis cuts a wait short. An interrupt propagates out
     * of wait and leaves the state unchanged.
     */
    static void beforeAnalysis(String providerName, Consumer<String> statusListener) throws InterruptedException {
        Consumer<String> listener = statusListener == null ? s -> {} : statusListener;
        synchronized (LOCK) {
            while (true) {
                if (analysisActive) {
                    listener.accept("Waiting for another local AI analysis to finish before starting " + providerName + ".");
                    LOCK.wait(1000);
                    continue;
                }

                long waitMs = nextAllowedStartAt - System.currentTimeMillis();
                if (waitMs <= 0) {
                    analysisActive = true;
                    return;
                }

                listener.accept(providerName + " cooldown: waiting " + formatDuration(waitMs) + " before starting the next local analysis.");
                LOCK.wait(Math.min(waitMs, 1000));
            }
        }
    }

    static void afterAnalysis() {
        synchronized (LOCK) {
            analysisActive = false;
            completedAnalysisCount++;
            // The cooldown counts from when a run finishes. On every tenth completion it becomes
            // 30,000 + 120,000 ms, that is 150 s.
            nextAllowedStartAt = System.currentTimeMillis() + SHORT_COOLDOWN_MS;
            if (completedAnalysisCount % EXTENDED_COOLDOWN_FREQUENCY == 0) {
                nextAllowedStartAt += EXTENDED_COOLDOWN_MS;
            }
            LOCK.notifyAll();
        }
    }

    private static String formatDuration(long delayMs) {
        // Rounds to whole seconds with a minimum of 1. For example, 149,600 ms becomes 150 s,
        // shown as 2 min 30 sec.
        long seconds = Math.max(1, Math.round(delayMs / 1000.0));
        if (seconds < 60) return seconds + " sec";

        long minutes = seconds / 60;
        long remainingSeconds = seconds % 60;
        return remainingSeconds == 0 ? minutes + " min" : minutes + " min " + remainingSeconds + " sec";
    }
}
