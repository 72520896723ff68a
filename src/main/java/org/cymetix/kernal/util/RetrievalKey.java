/*
 * Builds a comparison key of object name, date and content checksum from either a factoid or a
 * void, so keys from both compare by the same three fields. The match and equals methods test
 * against this key, with a null date acting as a wildcard.
 */
package org.cymetix.kernal.util;

import java.io.Serializable;

import org.cymetix.api.data.CalendarDate;
import org.cymetix.api.data.Factoid;
import org.cymetix.api.data.Name;

/**
 * A key identifying a factoid (or the void of one) by object name, date and content checksum.
 */
public class RetrievalKey implements Serializable {

	public final Name objectname;
	public final CalendarDate.Fixed date;
	public final long checksum;
	
	public RetrievalKey(Factoid f) {
		
		objectname = f.object;
		date = f.date;
		checksum = f.getContentChecksum();
		
	}
	
	public RetrievalKey(org.cymetix.api.data.Void v) {
		
		objectname = v.getFactoidObject();
		date = v.getFactoidDate().toFixedDate();
		checksum = v.getFactoidToVoidChecksum();
		
	}
	
	public boolean match(Factoid f) {
		
		if (!f.object.equals(objectname)) {
			return false;
		}
		
		// A null key date accepts any date; only the object name and checksum must then agree.
		if (date != null && !date.equals(f.date)) {
			return false;
		}
		
		return f.getContentChecksum() == checksum;
		
	}

	public boolean match(org.cymetix.api.data.Void v) {
		
		if (!v.getFactoidObject().equals(objectname)) {
			return false;
		}
		
		// A void without a factoid date fails only when this key carries a date.
		if (date != null && (v.getFactoidDate() == null || !date.equals(v.getFactoidDate().toFixedDate()))) {
			return false;
		}
		
		return v.getFactoidToVoidChecksum() == checksum;
		
	}
	
	/**
	 * The parameter type makes this an overload, so code that calls equals(Object) never reaches
	 * it.
	 */
	public boolean equals(RetrievalKey other) {
		
		if (!other.objectname.equals(objectname)) {
			return false;
		}
		
		if (date != null && !date.equals(other.date)) {
			return false;
		}
		
		return checksum == other.checksum;
		
	}

	public String toString() {
		
		return "Key: name=" + objectname + " date=" + date + " checksum=" + checksum;
		
	}
	
}
