/*
 * Discards the listener; install4j calls it when launched again.
 */
package com.install4j.api.launcher;

/**
 * Stand-in for the installer launcher's multi-start notification, which is not served here.
 * Without an installed launcher no second launch is forwarded, so a registered listener is
 * never called.
 */
public final class StartupNotification {

    /** Receives the arguments of a later launch while this instance runs. */
    public interface Listener {
        void startupPerformed(String parameters);
    }

    private StartupNotification() {
    }

    public static void registerStartupListener(Listener listener) {
        // No launcher forwards later starts outside an installation.
    }
}
