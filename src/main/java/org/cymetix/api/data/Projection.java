package org.cymetix.api.data;

/**
 *
 * Methods for going from geodetic coordinates (e.g. lat/lon) to distances and pixels on a screen.
 */
public class Projection {
    
    
    
    /**
     * Both constants are stateless instances of one class, so every method behaves identically on
     * either.
     */
    public static final Projection Equirectangular = new Projection();
    public static final Projection Mercator = new Projection();
    

    private Projection(){}
    
    

    /**
     * Get how many meters are covered by a radian of latitude, at the given latitude.
     * This is used by the Equirectangular projection.
     * @param latitude
     * @return the number of meters per radian latitude.
     */
    public double getMPerLatitude(double latitude){
        // The series gives meters per degree, with the latitude in radians. Multiplying by 180/PI
        // converts to meters per radian. At latitude 0 this is 110574.3 m per degree, about
        // 6,335,400 m per radian.
        double v = 111132.954 - 559.822*Math.cos(2d*latitude) + 1.175*Math.cos(4d*latitude) - 0.0023*Math.cos(6d*latitude);
        return v/Math.PI*180d;
    }

    /**
     * Get how many meters are covered by a radian of longitude, at the given latitude.
     * This is used by the Equirectangular projection.
     * @param latitude
     * @return the number of meters per radian longitude.
     */
    public double getMPerLongitudeAtLatitude(double latitude){
        // At the equator this is 111319.2 m per degree, about 6,378,100 m per radian. At the poles
        // it is 0.
        double v = 111412.84*Math.cos(latitude) - 93.5*Math.cos(3d*latitude) - 0.118*Math.cos(5d*latitude);
        return v/Math.PI*180d;
    }
    
    /**
     * Get the distance between two coordinates in meters.
     * This uses a simple Equirectangular projection, so it will drift over larger distances.
     * @param c1
     * @param c2
     * @return the distance in meters.
     */
    public double getDistanceInM(Coordinate c1, Coordinate c2){
        double dLat = Math.abs( c1.latitude - c2.latitude );
        double dLon = Math.abs( c1.longitude - c2.longitude );
        // Both axis scales are evaluated at the mean latitude of the two points.
        double avgLat = (c1.latitude + c2.latitude)/2d;
        
        //A right triangle is implied, with dLat and dLon (in meters) as the orthogonal sides.
        return Math.sqrt( Math.pow( dLat * getMPerLatitude(avgLat), 2d ) + Math.pow( dLon * getMPerLongitudeAtLatitude(avgLat), 2d ));
    }

    /**
     * Get the distance in radians between two coordinates.
     * @param c1
     * @param c2
     * @return the distance in radians.
     */
    public double getDistanceAsRadians(Coordinate c1, Coordinate c2){
        // Plain Pythagoras on latitude and longitude differences in radians. Longitude is not
        // scaled by latitude, and differences are not wrapped at plus or minus PI.
        double dlat = c1.latitude-c2.latitude;
        double dlon = c1.longitude-c2.longitude;
        return Math.sqrt(dlat*dlat + dlon*dlon);
    }
    
    /**
     * Get the distance in radians between a coordinate and a position specified by a latitude and longitude.
     * @param c1
     * @param c2_latitude
     * @param c2_longitude
     * @return the distance in radians.
     */
    public double getDistanceAsRadians(Coordinate c1, double c2_latitude, double c2_longitude){
        double dlat = c1.latitude-c2_latitude;
        double dlon = c1.longitude-c2_longitude;
        return Math.sqrt(dlat*dlat + dlon*dlon);
    }
    
    /**
     * Get the distance between two coordinates, in radians, subtracted by the distance uncertainty of each coordinate.
     * @param c1
     * @param c2
     * @return the distance in radians, given coordinate's uncertainty.
     */
    public double getDistanceAsRadiansGivenUncertainty(Coordinate c1, Coordinate c2){
        // Can go negative when the uncertainties overlap.
        return getDistanceAsRadians(c1,c2) - (c1.uncertainty + c2.uncertainty);
    }

    /**
     * Get the distance in meters using Equirectangular projection between two coordinates.
     * Returns a CoordinateRelativePosition of c1 relative to c2, with the y direction inverted.
     * @param c1
     * @param c2
     * @return the distance in meters using Equirectangular projection.
     */
    public CoordinateRelativePosition getDistanceAsCoordinateRelativePosition(Coordinate c1, Coordinate c2){
        CoordinateRelativePosition delta = new CoordinateRelativePosition();
        
        double dLat = c1.latitude - c2.latitude;
        double dLon = c1.longitude - c2.longitude;
        double avgLat = (c1.latitude + c2.latitude)/2d;
        
        delta.dx = (float)(dLon * getMPerLongitudeAtLatitude(avgLat));
        // Negated so that north is negative, matching screen y growing downward.
        delta.dy = -(float)(dLat * getMPerLatitude(avgLat));
        
        return delta;
    }
    
    /**
     * Get the number of pixels in the x direction per meter of actual distance.
     * @param c
     * @param zoom
     * @return the number of pixels per meter
     */
    public double getXDirectionPixelsPerMeter(Coordinate c, double zoom){
        return getXDirectionPixelsPerMeter(c.latitude, zoom);
    }

    /**
     * Get the number of pixels in the x direction per meter of actual distance.
     * @param latitude
     * @param zoom
     * @return the number of pixels per meter
     */
    public double getXDirectionPixelsPerMeter(double latitude, double zoom){
        // Always uses the Equirectangular scale, whichever instance is called. A zoom of 0, or a
        // latitude at a pole, gives Infinity.
        return (1d/zoom)/Equirectangular.getMPerLongitudeAtLatitude(latitude);
    }

    /**
     * Get the number of pixels in the y direction per meter of actual distance.
     * @param c
     * @param zoom
     * @return the number of pixels per meter
     */
    public double getYDirectionPixelsPerMeter(Coordinate c, double zoom){
        return getYDirectionPixelsPerMeter(c.latitude, zoom);
    }

    /**
     * Get the number of pixels in the y direction per meter of actual distance.
     * @param latitude
     * @param zoom
     * @return the number of pixels per meter
     */
    public double getYDirectionPixelsPerMeter(double latitude, double zoom){
        return (1d/zoom)/Equirectangular.getMPerLatitude(latitude);
    }
    
}
