package org.opengis.referencing.operation;

import org.opengis.geometry.DirectPosition;

/**
 * Stand-in for the GeoAPI coordinate transform type of the unserved GeoTools library.
 * Instances come from {@code org.geotools.referencing.CRS.findMathTransform}.
 */
public interface MathTransform {

    /**
     * Transforms a position into the target system. The destination argument may be null; a new
     * position is always returned.
     */
    DirectPosition transform(DirectPosition source, DirectPosition destination);
}
