/*
 * Coordinates are fixed once built; GeoTools' class extends Point2D.Double and can be changed.
 */
package org.geotools.geometry;

import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * Stand-in for the two-dimensional position of the unserved GeoTools library.
 */
public class DirectPosition2D implements DirectPosition {

    private final CoordinateReferenceSystem crs;
    private final double x;
    private final double y;

    public DirectPosition2D(CoordinateReferenceSystem crs, double x, double y) {
        this.crs = crs;
        this.x = x;
        this.y = y;
    }

    @Override
    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return crs;
    }

    @Override
    public double getOrdinate(int dimension) {
        return switch (dimension) {
            case 0 -> x;
            case 1 -> y;
            default -> throw new IndexOutOfBoundsException("A 2D position has no ordinate " + dimension);
        };
    }

    @Override
    public String toString() {
        return "POINT(" + x + " " + y + ")";
    }
}
