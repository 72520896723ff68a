/*
 * Declares an empty class with no fields or methods.
 */
package org.cymetix.manager.resource.type;

public class SLD {
}
