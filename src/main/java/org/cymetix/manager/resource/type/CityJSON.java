/*
 * Reads exactly as GeoJSON: the class only passes its source up to the parent.
 */
package org.cymetix.manager.resource.type;

import org.cymetix.kernal.io.Source;

public class CityJSON extends GeoJSON {
	
	public CityJSON(Source s) { super(s); }

}
