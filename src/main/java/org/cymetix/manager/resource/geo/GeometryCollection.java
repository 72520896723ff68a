package org.cymetix.manager.resource.geo;

import java.util.ArrayList;

import org.cymetix.api.data.Location;

/**
 * A wrapper to store a collection of geometries from a GeoJSON file. Used for geometry elements
 * that include more than one location type.
 */
public class GeometryCollection extends ArrayList<Location> { }
