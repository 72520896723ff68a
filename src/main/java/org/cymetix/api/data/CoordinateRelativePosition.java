package org.cymetix.api.data;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * <p>
 * This class is for specifying a position and how it moves, rotates, etc. So it has
 * positive and negative values for accelerating forward or backward.
 * </p>
 * 
 */
public class CoordinateRelativePosition implements Serializable {
	/** Relative forward or backward position */
	public float dx=0;
	/** Relative left or right movement */
	public float dy=0;
	/** Relative up or down movement. */
	public float dz=0;

	/**
	 * Only needed for treating this as a bean.
	 */
	public CoordinateRelativePosition() {
		super();
	}
	
	/**
	 * Constructor from the three relative values.
	 */
	public CoordinateRelativePosition(float dx, float dy, float dz) {
		super();
		// Routes through setRelativePosition, which is final, so a subclass cannot change what
		// this constructor runs.
		setRelativePosition(dx,dy,dz);
	}
	
	/**
	 * Change the values of the vector.
	 */
	public final CoordinateRelativePosition setRelativePosition(float dx, float dy, float dz) {
    	// Returns this so calls can be chained, e.g. new
    	// CoordinateRelativePosition().setRelativePosition(1,2,3).add(other).
    	this.dx=dx;
    	this.dy=dy;
    	this.dz=dz;
    	return this;
    }
    
    /**
	 * Change the values of the vector to the one passed in (clone).
	 */
    public void setValue(CoordinateRelativePosition copyFrom) {
    	// Copies the three floats, so later changes to copyFrom do not show up here; a null
    	// copyFrom throws NullPointerException.
    	setRelativePosition(copyFrom.dx,copyFrom.dy,copyFrom.dz);
    }
    
    /**
	 * Change the values of this vector by adding the one passed in.
     * This is not threadsafe
	 */
    public CoordinateRelativePosition add(CoordinateRelativePosition addFrom) {
    	// Changes this object in place and returns it rather than a new one, so a.add(b) alters a.
    	// For example (1,2,3) plus (0.5,0,-1) leaves this at (1.5,2,2).
    	setRelativePosition(this.dx+addFrom.dx,this.dy+addFrom.dy,this.dz+addFrom.dz);
    	return this;
    }
    
    /**
	 * Change the values of this vector by substracting the one passed in.
     * This is not threadsafe
	 */
    public CoordinateRelativePosition subtract(CoordinateRelativePosition subtractFrom) {
    	// Also in place: (1,2,3) minus (0.5,0,-1) leaves this at (0.5,2,4).
    	setRelativePosition(this.dx-subtractFrom.dx,this.dy-subtractFrom.dy,this.dz-subtractFrom.dz);
    	return this;
    }
    
    /**
     * For querying and parsing the data from the object. Should have formats for negative values surrounded by
     * just a "-" instead of the "+/-" combination.
     */
    protected static ThreadLocal<DecimalFormat> format1 = ThreadLocal.withInitial(()->{
    	// One DecimalFormat per thread because DecimalFormat is not thread-safe. Every value gets
    	// a sign, e.g. 1.5 gives "+1.5" and -0.25 gives "-0.25". Grouping is off so a number never
    	// contains a comma, which parsing relies on when it splits on commas.
    	DecimalFormat f = new DecimalFormat();
        f.setMaximumFractionDigits(5);
        f.setPositivePrefix("+");
        f.setNegativePrefix("-");
        f.setGroupingUsed(false);
        return f;
    });
    /**
     * In case someone creates a lat or long and leaves off the + on positive values
     */
    protected static ThreadLocal<DecimalFormat> format2 = ThreadLocal.withInitial(()->{
    	// No positive prefix, so an unsigned value such as "1.5" parses here after format1 has
    	// rejected it for lacking the "+".
    	DecimalFormat f = new DecimalFormat();
        f.setMaximumFractionDigits(5);
        f.setNegativePrefix("-");
        f.setGroupingUsed(false);
        return f;
    });
    
    /**
     * Print out the position as a String that can be parsed by {@link #fromFactoidFormat(String)}.
     */
    public String toString(){
    	return "("+format1.get().format(dx)+","+format1.get().format(dy)+","+format1.get().format(dz)+") ";
    }
    
    /**
     * Print this as a string in the Factoid format.
     * @param showBlankValues Currently not used; all three values are always included.
     */
    public String toFactoidFormat(boolean showBlankValues) {
    	return "(" + format1.get().format(dx) + ","
			+ format1.get().format(dy) + ","
			+ format1.get().format(dz) + ") ";
    }
    
    /**
     * Does the opposite of toString(). Creates a new object from a string.
     */
    public static final CoordinateRelativePosition fromFactoidFormat(String xml) {
    	try {
    		// A null string throws NullPointerException, which the outer catch turns into
    		// IllegalArgumentException.
    		xml = xml.trim();
    		if (!xml.startsWith("(") || !xml.endsWith(")"))
    			throw new IllegalArgumentException("Improper parenthesis");
    		String[] values = xml.substring(1,xml.length()-1).split(",");
    		// Two values are enough and dz then stays 0, e.g. "(+1,-2)" gives (1,-2,0). Values
    		// after the third are ignored.
    		if (values.length < 2)
    			throw new IllegalArgumentException("Insufficient parameters");
    		CoordinateRelativePosition c = new CoordinateRelativePosition();
    		try {
        		// Each value tries the signed format first and falls back to the unsigned one.
        		c.dx = format1.get().parse(values[0].trim()).floatValue();
    		} catch (ParseException e) {
    			try {
            		c.dx = format2.get().parse(values[0].trim()).floatValue();
    			} catch (ParseException e2) {
    	    		throw new IllegalArgumentException("Can not parse " + xml + " into a new coordinate: " + e2.getMessage());
    			}
    		}
    		try {
        		c.dy = format1.get().parse(values[1].trim()).floatValue();
    		} catch (ParseException e) {
    			try {
            		c.dy = format2.get().parse(values[1].trim()).floatValue();
    			} catch (ParseException e2) {
    	    		throw new IllegalArgumentException("Can not parse " + xml + " into a new coordinate: " + e2.getMessage());
    			}
    		}

    		if (values.length > 2)
	    		try {
	        		c.dz = format1.get().parse(values[2].trim()).floatValue();
	    		} catch (ParseException e) {
	    			try {
	            		c.dz = format2.get().parse(values[2].trim()).floatValue();
	    			} catch (ParseException e2) {
	    	    		throw new IllegalArgumentException("Can not parse " + xml + " into a new coordinate: " + e2.getMessage());
	    			}
	    		}
    		return c;
    	} catch (Exception e) {
    		// Every failure, including the inner IllegalArgumentExceptions, leaves as an
    		// IllegalArgumentException that wraps the earlier message.
    		throw new IllegalArgumentException("Can not parse " + xml + " into a new coordinate: " + e.getMessage());
    	}
    }
}
