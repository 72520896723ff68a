package org.opengis.referencing.crs;

/**
 * Stand-in for the GeoAPI coordinate reference system type of the unserved GeoTools library.
 * Instances come from {@code org.geotools.referencing.CRS.decode}.
 */
public interface CoordinateReferenceSystem {

    /** The code it was decoded from, such as "EPSG:4326". */
    String getName();
}
