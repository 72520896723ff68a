/*
 * Compares route names while ignoring case and runs of hyphens, dashes and whitespace, and builds
 * an anchored regex that matches such variants. For example, "Main-St" normalizes to "main st".
 */
package org.cymetix.manager.resource.parse.osm;

import java.util.Locale;

final class OSMRouteName {

	private static final String SEPARATOR = "[- \t\r\n\u00a0\u202f\u2010\u2011\u2012\u2013\u2014]";

	private OSMRouteName() {}

	static String normalized(String name){
		return name.replaceAll(SEPARATOR + "+", " ").trim().toLowerCase(Locale.ROOT);
	}

	static boolean same(String first, String second){
		var normalized = normalized(first);
		// Two blank names are never the same.
		return !normalized.isEmpty() && normalized.equals(normalized(second));
	}

	static String pattern(String name){
		var pattern = new StringBuilder("^").append(SEPARATOR).append('*');
		for(var character : normalized(name).toCharArray())
			if(character == ' ')
				pattern.append(SEPARATOR).append('+');
			else{
				// Escapes regex metacharacters so the name matches literally.
				if("\\.^$|?*+()[]{}".indexOf(character) >= 0)
					pattern.append('\\');
				pattern.append(character);
			}
		return pattern.append(SEPARATOR).append("*$").toString();
	}
}
