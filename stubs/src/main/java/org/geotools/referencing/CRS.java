/*
 * findMathTransform casts both systems to the private record, so it accepts only systems made by
 * decode, while GeoTools accepts any; two codes equal after trimming and upper-casing get a
 * transform that only relabels the position.
 */
package org.geotools.referencing;

import org.geotools.geometry.DirectPosition2D;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.opengis.geometry.DirectPosition;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

/**
 * Stand-in for the CRS utilities of the unserved GeoTools library. Codes are decoded and
 * positions transformed by proj4j, whose EPSG database is served. Positions are always in
 * east-north order, x = longitude for geographic systems, as callers here ask for with
 * longitudeFirst = true.
 */
public final class CRS {

    private static final CRSFactory crsFactory = new CRSFactory();
    private static final CoordinateTransformFactory transformFactory = new CoordinateTransformFactory();

    private CRS() {
    }

    /**
     * Decodes an authority code such as "EPSG:4326" or "EPSG:32633".
     *
     * @throws IllegalArgumentException when proj4j does not know the code
     */
    public static CoordinateReferenceSystem decode(String code, boolean longitudeFirst) {
        return new Proj4CRS(code.trim().toUpperCase(java.util.Locale.ROOT),
                crsFactory.createFromName(code.trim()));
    }

    /**
     * The lenient flag is accepted for its callers; proj4j always builds the transform it can.
     */
    public static MathTransform findMathTransform(CoordinateReferenceSystem source,
            CoordinateReferenceSystem target, boolean lenient) {
        Proj4CRS from = (Proj4CRS) source;
        Proj4CRS to = (Proj4CRS) target;
        if (from.getName().equals(to.getName())) {
            return (position, destination) -> new DirectPosition2D(target,
                    position.getOrdinate(0), position.getOrdinate(1));
        }
        CoordinateTransform transform = transformFactory.createTransform(from.crs, to.crs);
        return (position, destination) -> {
            ProjCoordinate result = transform.transform(
                    new ProjCoordinate(position.getOrdinate(0), position.getOrdinate(1)),
                    new ProjCoordinate());
            return new DirectPosition2D(target, result.x, result.y);
        };
    }

    private record Proj4CRS(String name, org.locationtech.proj4j.CoordinateReferenceSystem crs)
            implements CoordinateReferenceSystem {

        @Override
        public String getName() {
            return name;
        }
    }
}
