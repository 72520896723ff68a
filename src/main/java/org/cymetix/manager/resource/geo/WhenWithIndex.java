/*
 * Declares an empty public class with no members.
 */
package org.cymetix.manager.resource.geo;

public class WhenWithIndex {
    
}
