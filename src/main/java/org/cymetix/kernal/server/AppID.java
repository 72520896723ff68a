package org.cymetix.kernal.server;

import java.util.prefs.Preferences;

import org.cymetix.kernal.io.IOUtilities;

/**
 * An "App ID" is a nine-digit number that is:
 *   a) created systematically if one has not been created already.
 *   b) permanent, once created. This number is stored in the preferences.
 * 
 * (We use this value instead of the logged-in username because the username is not what a user would recognize.
 *  For example, the username may be a domain-qualified account name.) */
public class AppID {
	private static Preferences cache = IOUtilities.getPreferences();
	/**
	 * The id is static, so every instance shares one cached value.
	 */
	private static String id = null;
	
	public AppID() {		
		if (id == null || !isValid()) {
			id = cache.get("AppId", null);		// Read cache.
			if (id == null || !isValid()) {
				id = create();						// Create if necessary.
				cache.put("AppId", id);				// Save ID to cache for future use.
			}
		}
	}
	
	public String toString() {
		return id;
	}
	
	public static String get() {
		return new AppID().toString();
	}
	
	private boolean isValid() {
		// Only the length and the first digit are checked.
		if (id != null && id.length() == 9 && Character.isDigit(id.charAt(0))) {
			return true;
		} else {
			return false;
		}
	}
	
	private String create() {
		// Math.random() is in [0,1), so the result runs from 100000000 to 999999998: always nine
		// digits with a nonzero first digit.
		return String.valueOf((long) (Math.random() * 899999999 + 100000000));
	}	
}
