/*
 * Every name throws; install4j returns the launcher's stored values instead.
 */
package com.install4j.api.launcher;

import java.io.IOException;

/**
 * Stand-in for the installer launcher's variable lookup, which is not served here. Outside an
 * installed launcher there are no launcher variables, so every lookup fails, as the callers'
 * catch blocks expect.
 */
public final class Variables {

    private Variables() {
    }

    public static String getCompilerVariable(String name) throws IOException {
        throw new IOException("Not started from an installed launcher: no compiler variable " + name);
    }

    public static Object getInstallerVariable(String name) throws IOException {
        throw new IOException("Not started from an installed launcher: no installer variable " + name);
    }
}
