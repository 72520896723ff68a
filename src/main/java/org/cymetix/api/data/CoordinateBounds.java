package org.cymetix.api.data;

import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.List;

/**
 * Represents a bounding box with 4 coordinates appearing as North/South/West/East
 * as well as the corners.
 * 
 * Assumes the following is true and therefore doesn't check:
 * Latitude: North > South
 * Longitude: West < East
 */
public class CoordinateBounds implements Location, Serializable {	
	/**
	 * All four edges are in radians, like Coordinate.
	 */
	public final double westLongitude;
	public final double eastLongitude;
	public final double northLatitude;
	public final double southLatitude;
	
	/**
	 * Creates a new square from a coordinate center and a radius.
	 * Radius is in in radians of longitude and latitude from center.
	 */
	public CoordinateBounds(Coordinate center, double radiansOfRadius) {
		// The radius is added in radians on both axes, so in metres the box narrows east-west away
		// from the equator. Center (0.5, 1.0) with 0.1 gives north 0.6, south 0.4, west 0.9, east
		// 1.1.
		this.northLatitude = center.latitude+radiansOfRadius;
		this.westLongitude = center.longitude-radiansOfRadius;	
		this.southLatitude = center.latitude-radiansOfRadius;
		this.eastLongitude = center.longitude+radiansOfRadius;	
	}

	/**
	 * Creates a new square with diagonal corners as coordinates.
	 */
	public CoordinateBounds(Coordinate upperLeft, Coordinate lowerRight) {
		// upperLeft gives north and west. Passing the corners swapped yields north below south,
		// which the checks below assume never happens.
		this.northLatitude 	= upperLeft.latitude;
		this.westLongitude	= upperLeft.longitude;	
		this.southLatitude 	= lowerRight.latitude;
		this.eastLongitude 	= lowerRight.longitude;	
	}
	
	/**
	 * Creates a new square by specifying its values.
	 */
	public CoordinateBounds(double westLongitude, double eastLongitude, double northLatitude, double southLatitude) {
		this.northLatitude = northLatitude;
		this.westLongitude = westLongitude;
		this.southLatitude = southLatitude;
		this.eastLongitude = eastLongitude;
	}
	
	/**
	 * Creates a new bounds out of a Rectangle2D object.
	 * 
	 * The rectangle's y is taken as the south latitude and its x as the west longitude;
	 * height and width extend it to the north latitude and east longitude.
	 */
	public CoordinateBounds(Rectangle2D bbox) {
		northLatitude 	= bbox.getY()+bbox.getHeight();
		westLongitude	= bbox.getX();	
		southLatitude 	= bbox.getY();
		eastLongitude 	= bbox.getX()+bbox.getWidth();
	}
	
	/**
	 * Creates a bounds out of a set of locations, FAST!
	 * For now this algorithm is crude, simply creating a box around all coordinates. But it should be considered
	 * as literally pulling all 4 walls of the bounds as the locations are added.
	 */
	public CoordinateBounds(CoordinateBounds main, List<? extends Location> others) {
                // Positions in temp. One array holds all edges because lambdas can only capture
                // effectively final locals.
                int west = 0, east = 1, north = 2, south = 3;
                double[] temp = {main.westLongitude, main.eastLongitude, main.northLatitude, main.southLatitude};
                // getBounds runs in parallel, but forEachOrdered applies the updates one at a
                // time, so the shared array needs no locking. An empty list leaves main's edges.
                // Any plain Coordinate in the list throws UnsupportedOperationException.
                others.stream().parallel()
                            .map((Location l) -> l.getBounds())
                              .forEachOrdered(cb -> {
                                  if(cb.westLongitude < temp[west]) temp[west] = cb.westLongitude;
                                  if(cb.eastLongitude > temp[east]) temp[east] = cb.eastLongitude;
                                  if(cb.northLatitude > temp[north]) temp[north] = cb.northLatitude;
                                  if(cb.southLatitude < temp[south]) temp[south] = cb.southLatitude;
                              });
                this.northLatitude = temp[north];
                this.westLongitude = temp[west];	
		this.southLatitude = temp[south];
		this.eastLongitude = temp[east];
	}

	/** Checks whether or not the specified coordinate is inside or on the edge of this square.
	 */
	public boolean contains(Coordinate c) {
		// Identity test against the single NOWHERE. Deserialized unknown coordinates resolve to
		// that instance, so the check still works after reading.
		if(c == Coordinate.NOWHERE) return false;
		if(c.latitude	< this.southLatitude)	return false;
		if(c.latitude	> this.northLatitude)		return false;
		if(c.longitude	< this.westLongitude)	return false;
		if(c.longitude	> this.eastLongitude)		return false;
		return true;
	}
	
	/** Checks whether or not the specified coordinate is inside the bounds
	 * of this square after expanding it by the given uncertainty.
	 * Returning true means that atleast of fraction of the coordinate is in,
	 * returning false means the coordinate is definately out.
	 * @param uncertaintyInRadians Uncertainty to apply to the coordinate.
	 */
	public boolean contains(Coordinate c, double uncertaintyInRadians) {
		if(c == Coordinate.NOWHERE) return false;
		// Uncertainty widens the box equally in latitude and longitude radians. Edges count as
		// inside.
		if(c.latitude + uncertaintyInRadians < this.southLatitude) 	return false;
		if(c.latitude - uncertaintyInRadians > this.northLatitude) 		return false;
		if(c.longitude + uncertaintyInRadians < this.westLongitude)	return false;
		if(c.longitude - uncertaintyInRadians > this.eastLongitude)	return false;
		return true;
	}
	
	/** Checks whether or not this square intersecits another square. Touching corner/border counts as a collision.
	 */
	public boolean intersects(CoordinateBounds other) {
		// Edges are inclusive. There is no wrap at ±π, so the west < east assumption must hold for
		// bounds near the antimeridian.
		if(other.northLatitude 	< this.southLatitude)	return false;
		if(other.southLatitude 	> this.northLatitude)	return false;
		if(other.eastLongitude	< this.westLongitude)	return false;
		if(other.westLongitude	> this.eastLongitude)	return false;
		return true;
	}
	
	/** Returns the width of this square in longitude.
	 */
	public double getWidth() {
		// abs keeps the width positive even if west and east are swapped.
		return Math.abs(eastLongitude-westLongitude);
	}
	
	/** Returns the height of this square in latitude.
	 */
	public double getHeight() {
		return Math.abs(northLatitude-southLatitude);
	}
	
        @Override
	public CoordinateBounds getBounds() {
		return this;
	}
        
        /**
         * Returns a center coordinate of this bounds.
         */
        @Override
	public Coordinate getCenter() {
		// Midpoint of the edges, with no uncertainty.
		return new Coordinate((northLatitude+southLatitude)/2,(eastLongitude+westLongitude)/2);
	}

	@Override
	public boolean equals(Object other) {
		if(other instanceof CoordinateBounds) {
			// The cast selects the overload below, which compares exact values.
			return equals((CoordinateBounds)other);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 73 * hash + (int) (Double.doubleToLongBits(this.westLongitude) ^ (Double.doubleToLongBits(this.westLongitude) >>> 32));
		hash = 73 * hash + (int) (Double.doubleToLongBits(this.eastLongitude) ^ (Double.doubleToLongBits(this.eastLongitude) >>> 32));
		hash = 73 * hash + (int) (Double.doubleToLongBits(this.northLatitude) ^ (Double.doubleToLongBits(this.northLatitude) >>> 32));
		hash = 73 * hash + (int) (Double.doubleToLongBits(this.southLatitude) ^ (Double.doubleToLongBits(this.southLatitude) >>> 32));
		return hash;
	}
	
	public boolean equals(CoordinateBounds other) {
		// Exact double comparison; bounds reached by different arithmetic may differ in the last
		// bit and compare unequal.
		return 	this.westLongitude == other.westLongitude 
			&& 	this.eastLongitude == other.eastLongitude
			&&	this.northLatitude == other.northLatitude
			&& 	this.southLatitude == other.southLatitude;
	}
}
