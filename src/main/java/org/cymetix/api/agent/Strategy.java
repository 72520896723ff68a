package org.cymetix.api.agent;

/**
 * Placeholder class for agent strategy.
 * <p>
 * <b>Note:</b> No functionality is currently implemented in this class.
 * </p>
 */
public class Strategy {
    // Currently unimplemented.
}
