package org.cymetix.api.data;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This class defines a coordinate on Earth in latitude (degrees N/S) and longitude (degrees E/W).
 * Latitude and longitude is stored as radians. Methods to convert from/to degrees are available.
 * 
 * Additionally, coordinates can have a .uncertainty value. Uncertainty is measured in radians
 * and represents the maximum distance from this coordinate a point could be located.
 */
public class Coordinate implements Location.ThatCanConvertToAFactoid, Serializable {
    /**
     * This instance represents an unknown location.
     */
    public static final Coordinate NOWHERE = new Coordinate(Double.NaN, Double.NaN);
    
    /**
     * <b>FIELD - DOUBLE - LATITUDE IN RADIANS</b><br>
     * Latitude is the North-South component of a coordinate.
     * <br><br>This is the Y value (translation) of this coordinate.
     */
    public double latitude = 0;
    
    /**
     * <b>FIELD - DOUBLE - LONGITUDE IN RADIANS</b><br>
     * Longitude is the East-West component of a coordinate.
     * <br><br>This is the X value (translation) of this coordinate.
     */
    public double longitude = 0;
    
    /**
     * <b>FIELD - FLOAT - UNCERTAINTY IN RADIANS</b><br>
     * Uncertainty represents the degree of location inaccuracy. It specifies the maximum error
     * radius when this point is used.
     */
    public float uncertainty = 0;
    
    /**
     * Creates a new coordinate at (0,0).
     */
    public Coordinate() {}
    
    /**
     * Creates a new Coordinate at the specified latitude and longitude. No uncertainty is applied.
     */
    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
    
    /**
     * Creates a new Coordinate at the specified latitude and longitude with the given uncertainty.
     */
    public Coordinate(double latitude, double longitude, float uncertainty) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.uncertainty = uncertainty;
    }
    
    /**
     * Creates a copy of the specified coordinate c.
     */
    public Coordinate(Coordinate other) {
        // equals treats any NaN latitude as NOWHERE, so every such coordinate is rejected, not
        // only the shared instance.
        if(other.equals(NOWHERE)) {
            throw new IllegalArgumentException("Can not clone NOWHERE.");
        }
        else {
            this.latitude = other.latitude;
            this.longitude = other.longitude;
            this.uncertainty = other.uncertainty;
        }
    }
    
    /**
     * Creates a copy of this coordinate relative to another coordinate using a <code>CoordinateRelativePosition</code>
     * that tells us what position we are relative to that other coordinate.
     */
    public Coordinate(Coordinate other, CoordinateRelativePosition relativeToOther) {
        if(other.equals(NOWHERE)) {
            throw new IllegalArgumentException("Can not clone NOWHERE.");
        }
        else {
            this.latitude = other.latitude;
            this.longitude = other.longitude;
            this.uncertainty = other.uncertainty;
            // The copy already holds other's latitude, so add converts the offset at that
            // latitude.
            this.add(relativeToOther);
        }
    }
    
    /**
     * Creates a new coordinate somewhere between two other coordinates using a percent factor that
     * determines where this coordinate will be between the two others.
     * @param fromCoord The coordinate representing the start of the interval.
     * @param toCoord The coordinate representing the end of the interval.
     * @param percentTo A value between 0 and 1 where 0=start of interval at fromCoord and 1=end of
     * interval at toCoord.
     */
    public Coordinate(Coordinate fromCoord, Coordinate toCoord, double percentTo) {
        if(fromCoord.equals(NOWHERE) || toCoord.equals(NOWHERE)) {
            throw new IllegalArgumentException(
                "Can not create a new coordinate between a coordinate and NOWHERE."
            );
        }
        else {
            // Linear interpolation per component. Values outside 0..1 extrapolate and longitude
            // does not wrap; e.g. 0.25 between latitudes 0 and 0.4 gives 0.1. Uncertainty is the
            // plain mean of both ends.
            latitude = ((1-percentTo)*fromCoord.latitude) + (percentTo*toCoord.latitude);
            longitude = ((1-percentTo)*fromCoord.longitude) + (percentTo*toCoord.longitude);
            uncertainty = (fromCoord.uncertainty + toCoord.uncertainty)/2;
        }
    }
    
    /**
     * Creates a new coordinate near another coordinate using a distance and angle in degrees
     * from the specified coordinate.
     */
    public Coordinate(Coordinate other, double distanceFromInKM, double directionAngleInDegrees) {
        if(other.equals(NOWHERE)) {
            throw new IllegalArgumentException("Can not create a new coordinate near NOWHERE.");
        }
        else {
            // The angle counts from east towards north: 0° moves only east (cos 1), 90° only north
            // (sin 1). Kilometres become metres before dividing by the projection's metres per
            // latitude.
            this.latitude = other.latitude +(
                ((distanceFromInKM * 1000.0) * Math.sin(Math.toRadians(directionAngleInDegrees))) / 
                Projection.Equirectangular.getMPerLatitude(other.latitude)
            );
            this.longitude = other.longitude +(
                ((distanceFromInKM * 1000.0) * Math.cos(Math.toRadians(directionAngleInDegrees))) / 
                Projection.Equirectangular.getMPerLongitudeAtLatitude(other.latitude)
            );
            this.uncertainty = (float)(
                distanceFromInKM*1000.0/Projection.Equirectangular.getMPerLatitude(other.latitude)
            );
        }
    }
    
    /**
     * Converts this coordinate into a String of the format "(latitude,longitude)".
     * Values are in radians and the uncertainty is left out.
     */
    @Override
    public String toString() {
        // Only the latitude is tested for NaN. The output ends with ") ", and CoordinateAnnotation
        // cuts those two characters off.
        if(Double.isNaN(latitude)) {
            return "NOWHERE";
        }
        else {	
            return "("+
                format.format(latitude)+","+
                format.format(longitude)+
                ") ";
        }
    }
    
    /**
     * Converts this coordinate into a Factoid-compatible format that identical to the XML Factoid coordinate format.
     */
    @Override
    public String toFactoidFormat() {
        // All three values are formatted before the NOWHERE check. format always writes a sign and
        // at most five decimals, e.g. 0.5 rad becomes "+28.64789".
        String lat = format.format(java.lang.Math.toDegrees(latitude)).replace(',', '.');
        String lon = format.format(java.lang.Math.toDegrees(longitude)).replace(',', '.');
        String unc = format.format(java.lang.Math.toDegrees(uncertainty)).replace(',', '.');
        
        if(Double.isNaN(latitude)) {
            return "NOWHERE";
        }
        else if(uncertainty == 0) {	
            return	"("+
                    lat+","+
                    lon+
                    ") ";
        }
        else {
            return	"("+
                    lat+","+
                    lon+","+
                    unc+
                    ") ";
        }
    }
    
    /**
     * Returns a Coordinate using a NSEW coordinate format of degrees, minutes and seconds.
     * Example: 32 32 42.4 N 18 4 7 W
     * @return Coordinate or Coordinate.NOWHERE if there are errors.
     */
    public static Coordinate fromNSEWFormat(String text) {
        // Expects eight space-separated tokens: degrees, minutes, seconds and hemisphere, twice.
        // "32 32 42.4 N ..." gives 32 + 32/60 + 42.4/3600 = 32.54511°, about 0.568 rad. Any
        // failure gives NOWHERE, and tokens after the eighth are ignored.
        try {
            Coordinate c = new Coordinate();
            //Delimiter is blank space
            StringTokenizer coord = new StringTokenizer(text);
            //Latitude
            c.latitude = (Double.parseDouble(coord.nextToken(   ))* Math.PI/*pi*/)/180.0 +
                            (Double.parseDouble(coord.nextToken())/60.0*Math.PI/*pi*/)/180.0 +
                            (Double.parseDouble(coord.nextToken())/60.0/60.0*Math.PI/*pi*/)/180.0;
            // Only a token starting with "S" flips the sign; any other text counts as north.
            if(coord.nextToken().startsWith("S"))
                c.latitude = -c.latitude;
            //Longitude
            c.longitude = (Double.parseDouble(coord.nextToken()   )*Math.PI/*pi*/)/180.0 +
                            (Double.parseDouble(coord.nextToken())/60.0*Math.PI/*pi*/)/180.0 +
                            (Double.parseDouble(coord.nextToken())/60.0/60.0*Math.PI/*pi*/)/180.0;
            // Likewise, only a token starting with "W" makes longitude negative.
            if(coord.nextToken().startsWith("W"))
                c.longitude = -c.longitude;
            return c;
        } catch(NoSuchElementException nsee) {
            return NOWHERE;
        } catch(NumberFormatException e) {
            return NOWHERE;
        } catch(Exception e) {
            return NOWHERE;
        }
    }
    
    
    /**
     * Returns a Coordinate using a NSEW decimal degree format.
     * Example: 50.0865N and 14.4205E
     * @return Coordinate or Coordinate.NOWHERE if there are errors.
     */
    public static Coordinate fromNSEWDecimalFormat(String lat, String lon) {
        try {
            Coordinate c = new Coordinate();
            // Letters are blanked wherever they appear, but only a trailing S or W flips the sign.
            // Lowercase letters are not removed and make parsing fail.
            String lat_minusletter = lat.replace('N',' ').replace('S',' ').trim();
            String lon_minusletter = lon.replace('E',' ').replace('W',' ').trim();
            c.latitude = Math.toRadians(Double.parseDouble(lat_minusletter));
            c.longitude = Math.toRadians(Double.parseDouble(lon_minusletter));        
            if(lat.endsWith("S"))
                c.latitude = -c.latitude;
            if(lon.endsWith("W"))
                c.longitude = -c.longitude;
            return c;
        } catch(Exception e) {
            e.printStackTrace();
            return NOWHERE;
        }
    }
    
    /**
     * Returns a Coordinate using a Decimal coordinate format.
     * Example: 50.5199 and 14.2457
     * @return Coordinate or Coordinate.NOWHERE if there are errors.
     */
    public static Coordinate fromDecimalFormat(String latitude, String longitude) {
        try {
            Coordinate c = new Coordinate();
            // Values are not range-checked. Only NumberFormatException is caught; null input
            // throws NullPointerException out of Double.parseDouble.
            c.latitude = Math.toRadians(Double.parseDouble(latitude));
            c.longitude = Math.toRadians(Double.parseDouble(longitude));
            return c;
        } catch(NumberFormatException e) {
            return NOWHERE;
        }
    }
    
    /**
     * This format specifies a coordinate in degrees and can be found in XML Factoid files.
     * The format is as follows:
     * 
     * "(32.48567,12.142978)"
     * "(32.48567,12.142978, 0.0011)"
     * "(32.48567,12.142978,distance=123m)"
     */
    private static final transient DecimalFormat format = new DecimalFormat("+#.#####;-#.#####");
    static {
        // US symbols keep '.' as the decimal separator whatever the default locale. The '+' in the
        // positive pattern means parsing with format needs a leading '+', which is why
        // fromFactoidFormat switches to format2 for unsigned values.
        format.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
    }
    
    /**
     * This format is exactly like "format" above but does not require each value to be prefixed by +, only - if negative.
     */
    private static final transient DecimalFormat format2 = new DecimalFormat("#.#####;-#.#####");
    static {
        format2.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));
    }
    
    /**
     * @return Coordinate or Coordinate.NOWHERE if the values can not be parsed.
     * @throws IllegalArgumentException if the text is not a valid coordinate.
     */
    public static Coordinate fromFactoidFormat(String xml) {
        try {
            //Nowhere
            if(xml.startsWith("NOWHERE")) {
                return NOWHERE;
            }
        
            //Remove XML comment if it exists
            if(xml.contains("<!--"))
                xml=xml.substring(0,xml.indexOf("<!--")).trim();
            
            //Parenthesis
            if(!xml.startsWith("(") || !xml.endsWith(")")) {
                throw new IllegalArgumentException("Improper parenthesis");
            }
        
            //Split to values, remove parenthesis
            String[] values = xml.substring(1,xml.length()-1).split(",");
            
            // Check if there's a 3rd argument and if it represents an uncertainty or an annotation.
            // If there's a '=' sign it's an annotation, else it's an uncertainty.
            boolean hasUncertainty = false, hasAnnotation = false;
            
            // Example: "(32.48567,12.142978,distance=123m)" splits into three values, the third an
            // annotation.
            if(values.length < 2) {
                throw new IllegalArgumentException("Insufficient parameters");
            }
            else if(values.length > 2) {
                // '=' must come after at least one character to count as an annotation. Values
                // past the third are ignored.
                if(values[2].indexOf('=')>0)
                    hasAnnotation = true;
                else
                    hasUncertainty = true;	
            }
            
            // Parse degrees into radians
            Coordinate c = new Coordinate();
            // The subclass is chosen before parsing so the annotation can be attached at the end.
            if(hasAnnotation)
                c = new CoordinateAnnotation();
            try {
                // Values are tested for '+' untrimmed, so a leading space sends them to format2.
                if(values[0].startsWith("+")) {
                    c.latitude = Math.toRadians(format
                            .parse(values[0].trim()).doubleValue());
                } else {
                    c.latitude = Math.toRadians(format2
                        .parse(values[0].trim()).doubleValue());
                }
                if(values[1].startsWith("+")) {
                    c.longitude = Math.toRadians(format
                            .parse(values[1].trim()).doubleValue());
                } else {
                    c.longitude = Math.toRadians(format2
                        .parse(values[1].trim()).doubleValue());
                }
            } catch (Exception e) {
                // If the prefix-based choice fails, both values are retried with format2, then
                // with a six-decimal pattern. Only when all three fail does this return NOWHERE;
                // other failures below throw IllegalArgumentException.
                try {
                    //Retry both values without requiring the + prefix
                    c.latitude = Math.toRadians(format2.parse(values[0].trim()).doubleValue());
                    c.longitude = Math.toRadians(format2.parse(values[1].trim()).doubleValue());
                } catch(Exception e2) {
                    try {
                        DecimalFormat format3 = new DecimalFormat("+#.######;-#.######");
                        c.latitude = Math.toRadians(format3.parse(values[0].trim()).doubleValue());
                        c.longitude = Math.toRadians(format3.parse(values[1].trim()).doubleValue());
                    } catch(Exception e3) {
                        // The message reports the first failure, not the last.
                        System.out.println("Can not parse "+xml+" into a new coordinate: "+e.getMessage());
                        return NOWHERE;
                    }
                }
            }
            if(hasUncertainty) {
                try {
                    // Uncertainty is written in degrees and stored as float radians. format is
                    // tried first, then format2 when the value has no '+'.
                    c.uncertainty = (float)Math.toRadians(format
                    .parse(values[2].trim()).doubleValue());
                } catch (Exception e) {
                    c.uncertainty = (float)Math.toRadians(format2
                    .parse(values[2].trim()).doubleValue());
                }
            }
            if(hasAnnotation) {
                ((CoordinateAnnotation)c).setAnnotation(values[2]);
            }
            return c;
        } catch(Exception e) {
            // Wraps every failure, including NullPointerException from null text.
            throw new IllegalArgumentException("Can not parse "+xml+" into a new coordinate: "+e.getMessage());
        }
    }
   
    /**
     * This format specifies a coordinate in degrees and can be found in old XML Factoid files.
     * The format is as follows:
     * 
     * &lt;coordinate&gt;(+12.000000,+45.000000)&lt;/coordinate&gt;
     * 
     * The XS.Strings are FLOAT in latitude and longitude format.
     */
    @Deprecated
    public static Coordinate fromFactoidOldFormat(String xml) {
        // Fixed character columns: 1-8 for latitude and 10-17 for longitude, each parsed with
        // format, so a '+' is needed on positive values. Only ParseException gives NOWHERE.
        try {
            Coordinate c = new Coordinate();
            c.latitude   =  Math.toRadians(format.parse(xml.substring(1,9)).doubleValue());
            c.longitude  =  Math.toRadians(format.parse(xml.substring(10,18)).doubleValue());
            return c;
        } catch(ParseException e) {
            System.out.println("Can not parse "+xml+" into a new coordinate.");
            return NOWHERE;
        }
    }
	
    /**
     * Returns the continent that this coordinate is on.
     */
    public Continent getContinent() {
        return Continent.getContinent(this);
    }
	
    /**
     * Returns the <code>WorldRegion</code> that this coordinate is in.
     */
    public WorldRegion getWorldRegion() {
        return WorldRegion.getRegion(this);
    }
    
    /**
     * Adds the latitude and longitude values of the specified coordinate c to this coordinate,
     * effectively re-locating the coordinate.
     */
    public Coordinate add(Coordinate other) {
        // Mutates this and returns it for chaining; uncertainty is kept. Called on NOWHERE, it
        // would change the shared instance.
        this.latitude += other.latitude;
        this.longitude += other.longitude;
        return this;
    }
    
    /**
     * Adds the latitude and longitude values of the specified relative position to this coordinate,
     * effectively re-locating the coordinate using a relative position towards an object.
     */
    public final Coordinate add(CoordinateRelativePosition delta) {
        // Positive dy moves south. Longitude is converted at the latitude already updated on the
        // previous line, so swapping these two lines changes the result.
        this.latitude += -delta.dy / Projection.Equirectangular.getMPerLatitude(latitude);
        this.longitude += delta.dx / Projection.Equirectangular.getMPerLongitudeAtLatitude(latitude);
        return this;
    }
    
    /**
     * Equality checking ignores the <code>uncertainty</code> variable.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof Coordinate) {
            Coordinate other = (Coordinate)o;
            // NaN never equals NaN, so two NaN latitudes are matched here and count as equal
            // whatever their longitudes. Uncertainty is not compared.
            if(Double.isNaN(other.latitude) && Double.isNaN(this.latitude)) //Both are NOWHERE
                return true;
            else if(other.latitude != this.latitude)
                return false;
            else if(other.longitude != this.longitude)
                return false;
            else
                return true;
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        int hash = 7;
        // Folds each 64-bit pattern into an int as Double.hashCode does. Uncertainty is left out,
        // as in equals.
        hash = 47 * hash + (int) (Double.doubleToLongBits(this.latitude) ^ (Double.doubleToLongBits(this.latitude) >>> 32));
        hash = 47 * hash + (int) (Double.doubleToLongBits(this.longitude) ^ (Double.doubleToLongBits(this.longitude) >>> 32));
        return hash;
    }

    /**
     * This method takes the clone of coordinate.
     */
    @Override
    public Object clone() {
        // Any NaN latitude collapses to the shared NOWHERE. Other copies carry no uncertainty.
        if(this==Coordinate.NOWHERE || Double.isNaN(this.latitude))
            return Coordinate.NOWHERE;
        else
            return new Coordinate(latitude,longitude);
    }
    
    /**
     * Prevents creation of two nowhere instances.
     * @return NOWHERE for invalid or unknown records, otherwise this coordinate.
     * @throws ObjectStreamException 
     */
    protected Object readResolve() throws ObjectStreamException {
        //Check sanity of record.
        if((this.latitude < -7 || this.latitude > 7))
            return NOWHERE;
        else if(Double.isNaN(this.latitude))
            return NOWHERE;
        else
            return this;
    }

    @Override
    public CoordinateBounds getBounds() {
        // A single point gives no bounds, so CoordinateBounds(main, others) throws when the list
        // holds a plain Coordinate.
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public Coordinate getCenter() {
        // Returns this coordinate itself; changes to the result change it.
        return this;
    }
}
