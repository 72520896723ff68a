package org.cymetix.api.data;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.DecimalFormat;

/**
 * The vector of how the latitude and longitude are changing over time.  If you have the rate
 * of change in latitude and longitude, you have the direction something is moving compared to different latitude
 * and longitude lines. Note: the values don't describe the quality or depth of that movement, they just describe
 * the direction. Use a Bearing object for describing the quality and depth of that movement.
 * 
 */
public class CoordinateVector implements Location,Serializable {
	/**
	 * NaN never equals itself, so equals, clone and readResolve test UNKNOWN with Double.isNaN
	 * rather than by value.
	 */
	public static final CoordinateVector UNKNOWN = new CoordinateVector(Double.NaN, Double.NaN);
	/**
	 * Each state constant is a vector whose value lies far outside ordinary rates. clone and
	 * readResolve map matching values back to these shared instances, so comparing with == against
	 * a constant keeps working.
	 */
	public static final CoordinateVector IMMOBILE = new CoordinateVector(-1e100, -1e100);
	public static final CoordinateVector COLOCATED = new CoordinateVector(2e100, 2e100);
	public static final CoordinateVector STOPPED = new CoordinateVector(0,0);

	public static final CoordinateVector MOVING = new CoordinateVector(1e100,1e100);
	public static final CoordinateVector STARTING = new CoordinateVector(1000.00123,1000.00123);
	public static final CoordinateVector STOPPING = new CoordinateVector(-1000.00123,-1000.00123);
	public static final CoordinateVector PAUSING = new CoordinateVector(-2000.00123,-2000.00123);

	private double dlatitude;
	private double dlongitude;

	public CoordinateVector(double rateInDirectionOfALatitudeLine, double rateInDirectionOfALongitudeLine) {

		this.dlatitude=rateInDirectionOfALatitudeLine;
		this.dlongitude=rateInDirectionOfALongitudeLine;
	}
	
	/**
	 * <p>How much the object is currently changing its latitude in the direction of a latitude line. A direction
	 * is an absolute or relative position with out any accuracy or quality, there's no way to convert this to a 
	 * distance or speed. i.e. if you ping someone you can get a distance, a direction, then the accuracy and quality
	 * or how much you can trust that distance. The direction can also be described as a vector. This is that vector.</p>
	 * 
	 * @return Rate. Positive values mean the latitude is increasing. Negative values mean it is decreasing. The rate in the
	 * direction might cause a curve over the globe, not describing a straight, constant latitude line. The rate of 
	 * change per a small unit of time that would be defined elsewhere, probably in a standard unit like seconds, hours, 
	 * or days, whatever it might be.
	 */
	public double getRateInDirectionOfALatitudeLine() {
		return dlatitude;
	}
	/**
	 * <p>How much the object is currently changing its longitude in the direction of a longitude line. A direction
	 * is an absolute or relative position with out any accuracy or quality, there's no way to convert this to a 
	 * distance or speed. i.e. if you ping someone you can get a distance, a direction, then the accuracy and quality
	 * or how much you can trust that distance. The direction can also be described as a vector. This is that vector.<p/>
	 * 
	 * @return Rate. Positive values mean the longitude is increasing. Negative values mean it is decreasing. The rate in the
	 * direction might cause a curve over the globe, not describing a straight, constant longitude line. The rate of 
	 * change per a small unit of time that would be defined elsewhere, probably in a standard unit like seconds, hours, 
	 * or days, whatever it might be.
	 */
	public double getRateInDirectionOfALongitudeLine() {
		return dlongitude;
	}
	/**
	 * Length of the vector used to describe how the location is moving. The direction of all the latitude or longitude
	 * lines RRObject is moving along. The length of the vector is how fast this item is moving across all the lines added
	 * up. The value that will be returned depends entirely on how {@link #getRateInDirectionOfALatitudeLine()} and {@link #getRateInDirectionOfALongitudeLine()}
	 * handle changes over a period of time. 
	 * @return The rate of change. Or NaN if that number was not specified.
	 */
	public double getRateMagnitude() {
		// Only the latitude is tested, since UNKNOWN has NaN in both parts. Example: (3,4) gives
		// 5.
		if (Double.isNaN(dlatitude))
			return Double.NaN;
		return Math.sqrt(dlatitude*dlatitude+dlongitude*dlongitude);
	}
	
	public String toString(){
		// The checks run in order and the first match wins. NaN fails every comparison, so UNKNOWN
		// is reached only after all the named states. COLOCATED prints as "FOLLOWING".
		if (Math.abs(dlatitude-0)<0.0000000001 || Math.abs(dlongitude-0)<0.0000000001)
			return "STOPPED";
		if (Math.abs(dlatitude-MOVING.dlatitude)<0.0000000001 || Math.abs(dlongitude-MOVING.dlongitude)<0.0000000001)
			return "MOVING";
		if (Math.abs(dlatitude-COLOCATED.dlatitude)<0.0000000001 || Math.abs(dlongitude-COLOCATED.dlongitude)<0.0000000001)
			return "FOLLOWING";
		if (Math.abs(dlatitude-IMMOBILE.dlatitude)<0.0000000001 || Math.abs(dlongitude-IMMOBILE.dlongitude)<0.0000000001)
			return "IMMOBILE";
		if (Math.abs(dlatitude-STARTING.dlatitude)<0.0000000001 || Math.abs(dlongitude-STARTING.dlongitude)<0.0000000001)
			return "STARTING";
		if (Math.abs(dlatitude-STOPPING.dlatitude)<0.0000000001 || Math.abs(dlongitude-STOPPING.dlongitude)<0.0000000001)
			return "STOPPING";
		if (Math.abs(dlatitude-PAUSING.dlatitude)<0.0000000001 || Math.abs(dlongitude-PAUSING.dlongitude)<0.0000000001)
			return "PAUSING";

		if (Double.isNaN(dlatitude))
			return "UNKNOWN";

		// Always five fraction digits and a "+" on positive values, e.g. 0.5 prints as "+0.50000".
		return "("+format.format(dlatitude)+","+format.format(dlongitude)+") ";
	}
	public boolean equals(Object o){
		if (o instanceof CoordinateVector){
			CoordinateVector l2 = (CoordinateVector)o;
			// Any two vectors with NaN latitude are equal whatever their longitude. Otherwise both
			// parts must match exactly, with no tolerance.
			if ( 
					(Double.isNaN(l2.dlatitude) && Double.isNaN(this.dlatitude))
					)
				return true;

			if (l2.dlatitude!=this.dlatitude)
				return false;
			if (l2.dlongitude!=this.dlongitude)
				return false;

			return true;
		}
		return false;
	}
	public int hashCode(){
		if (Double.isNaN(dlatitude))
			return 0;
		return 31*Double.valueOf(dlatitude+0.0).hashCode()+Double.valueOf(dlongitude+0.0).hashCode();
	}
	public Object clone(){
		// For a state constant, or a vector carrying the same latitude, this returns the shared
		// instance rather than a copy. STOPPED is matched only by identity, so a separate (0,0)
		// vector is copied.
		if (this==UNKNOWN || Double.isNaN(this.dlatitude))
			return UNKNOWN;
		else
			if (this==MOVING || this.dlatitude==1e100)
				return MOVING;
			else
				if (this==COLOCATED || this.dlatitude==2e100)
					return COLOCATED;
				else
					if (this==STOPPED)
						return STOPPED;
					else
						if (this==IMMOBILE || this.dlatitude==-1e100)
							return IMMOBILE;
						else
							if (this==STARTING || this.dlatitude==1000.00123)
								return STARTING;
							else
								if (this==STOPPING || this.dlatitude==-1000.00123)
									return STOPPING;
								else
									if (this==PAUSING || this.dlatitude==-2000.00123)
										return PAUSING;

		return new CoordinateVector(this.dlatitude,this.dlongitude);
	}	
    /**
     * Deserialization creates new instances; this swaps them for the shared constants so identity
     * checks still hold. Checks run in order and the first match wins. A latitude outside -7..7
     * that matched nothing becomes UNKNOWN.
     */
    protected Object readResolve() throws ObjectStreamException {
    	if (Math.abs(dlatitude-0)<0.0000000001 && Math.abs(dlongitude-0)<0.0000000001 )
    	    return STOPPED;
    	if (Math.abs(dlatitude-MOVING.dlatitude)<10000000000L || Math.abs(dlongitude-MOVING.dlongitude)<10000000000L )
    	    return MOVING;
    	if (Math.abs(dlatitude-COLOCATED.dlatitude)<10000000000L || Math.abs(dlongitude-COLOCATED.dlongitude)<10000000000L )
    	    return COLOCATED;
    	if (Math.abs(dlatitude-IMMOBILE.dlatitude)<10000000000L || Math.abs(dlongitude-IMMOBILE.dlongitude)<10000000000L )
    	    return IMMOBILE;
    	if (Math.abs(dlatitude-STARTING.dlatitude)<0.0000000001 || Math.abs(dlongitude-STARTING.dlongitude)<0.0000000001 )
    	    return STARTING;
		if (Math.abs(dlatitude-STOPPING.dlatitude)<0.0000000001 || Math.abs(dlongitude-STOPPING.dlongitude)<0.0000000001)
			return STOPPING;
		if (Math.abs(dlatitude-PAUSING.dlatitude)<0.0000000001 || Math.abs(dlongitude-PAUSING.dlongitude)<0.0000000001)
			return PAUSING;
		if (dlatitude<-7 || dlatitude>7)
			return UNKNOWN;
    	if (Double.isNaN(dlatitude) )
    	    return UNKNOWN;
    	return this;
     }

	private static final DecimalFormat format = new DecimalFormat();
	static{
		format.setMaximumFractionDigits( 5 );
		format.setMinimumFractionDigits( 5 );
		format.setPositivePrefix("+");
	}
	private static final DecimalFormat format2 = new DecimalFormat();
	static{
		format2.setMaximumFractionDigits( 5 );
		format2.setMinimumFractionDigits( 5 );
	}
	
	@Override
	public CoordinateBounds getBounds() {
		// Callers handling a generic Location must expect UnsupportedOperationException from this
		// type for both bounds and center.
		throw new UnsupportedOperationException( getClass()+ " Not supported yet." );
	}

	@Override
	public Coordinate getCenter() {
		throw new UnsupportedOperationException( getClass()+ " Not supported yet." );
	}
}
