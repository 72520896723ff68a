/*
 * Lacks GeoAPI's getDimension, getCoordinate and setOrdinate.
 */
package org.opengis.geometry;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Stand-in for the GeoAPI position type of the unserved GeoTools library: a point in a
 * coordinate reference system.
 */
public interface DirectPosition {

    CoordinateReferenceSystem getCoordinateReferenceSystem();

    /** Ordinate 0 is x (easting or longitude), ordinate 1 is y (northing or latitude). */
    double getOrdinate(int dimension);
}
