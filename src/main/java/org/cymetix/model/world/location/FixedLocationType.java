/*
 * Declares an empty interface with no methods, constants or nested types.
 */
package org.cymetix.model.world.location;

public interface FixedLocationType {
  
}
