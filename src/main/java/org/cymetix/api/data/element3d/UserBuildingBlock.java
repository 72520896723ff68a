package org.cymetix.api.data.element3d;

/**
 * Marker interface.
 */
public interface UserBuildingBlock {
}
