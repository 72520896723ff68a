package org.cymetix.api.agent;

/**
 * Placeholder class for managing and referencing agent identities.
 */
public class Rolodex {
    // Not yet implemented
}
