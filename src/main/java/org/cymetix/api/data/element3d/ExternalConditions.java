package org.cymetix.api.data.element3d;

import java.io.Serializable;
import java.util.HashMap;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Color;

/**
 * The set of external conditions around a particular 3D body or group,
 * such as color of sky, direction to sun, etc.
 */
public class ExternalConditions implements Serializable {

	//By default, uses this general ExternalConditions, but applications
	//may also instantiate their own ExternalConditions for whatever purpose
	public static final ExternalConditions GENERAL = new ExternalConditions();
	
	//-------------------------------------------------------------------------------------
	//GENERAL EXTERNAL CONDITIONS
	//-------------------------------------------------------------------------------------
	
	//-30 degrees (aka -1/6 Pi)
	public static double sunangle = -Math.PI/6;
	
	//-------------------------------------------------------------------------------------
	//SPECIFIC EXTERNAL CONDITIONS
	//-------------------------------------------------------------------------------------
	
	//The type of external element this is valid for.
	//When a full name is given, only the part after the last '.' is kept
	public String type = null;
	public ExternalConditions type(String type) {
		// Keeps the text after the last '.', so "a.b.Sky" becomes "Sky". A name without a dot is
		// kept whole. A null name throws NullPointerException.
		this.type = type.substring(type.lastIndexOf('.') + 1);
		return this;
	}
	
	//The subtype of external element this is valid for
	public String subtype = null;
	public ExternalConditions subtype(String subtype) {
		this.subtype = subtype;
		return this;
	}
	
	//The default color setting for external element (sky, foliage, etc)
	public Color color = null;
	public ExternalConditions color(Color color) {
		this.color = color;
		return this;
	}
	
	//Default constant calendar date mapped to this object
	public CalendarDate date = null;
	public ExternalConditions date(CalendarDate date) {
		this.date = date;
		return this;
	}
	
	//Parent name filter, or null to ignore
	public String parentname = null;
	
	//Default properties
	public HashMap<String, Object> properties = new HashMap<>();
	/**
	 * Numbers are kept apart from text so toString can format latitude and longitude specially.
	 */
	public HashMap<String, Float> properties_number = new HashMap<>();
	public ExternalConditions property(String name, float value) {
		// A repeated name replaces the earlier value.
		properties_number.put(name, value);
		return this;
	}
	public ExternalConditions property(String name, String value) {
		properties.put(name, value);
		return this;
	}
	
	//Get text string information
	@Override public String toString() {
		StringBuilder s = new StringBuilder();
		if (type!=null) s.append(type); else s.append("Any");
		if (date!=null) s.append(" (" + date.toYearString() + ")");
		// Latitude and longitude are stored in radians and printed in degrees to three decimals.
		// Longitude must be set whenever latitude is, or this line throws.
		if (properties_number.containsKey("latitude")) s.append(" @(%.3f, %.3f)".formatted(Math.toDegrees(properties_number.get("latitude").floatValue()), Math.toDegrees(properties_number.get("longitude").floatValue())));
		if (color != null) s.append(" with color=" + color.toHex());
		properties.forEach((key, value) -> {s.append(" " + key + "=" + value.toString());});
		// Latitude and longitude are skipped because they were printed above. HashMap order is not
		// fixed, so property order can vary.
		properties_number.forEach((key, value) -> {if (!key.equals("latitude") && !key.equals("longitude")) s.append(" " + key + "=" + value.toString());});
		return s.toString();
	}

}
