package org.cymetix.manager.display.render3d.lib;

/**
 * Namespace for Three.js-compatible constants.
 */
public final class THREE {
    // Animation Loop Modes
    public static final int LoopOnce = 2200;
    public static final int LoopRepeat = 2201;
    public static final int LoopPingPong = 2202;

    /**
     * The constructor is private so this class only holds constants and is never instantiated.
     */
    private THREE() {
        // Utility class
    }
}
