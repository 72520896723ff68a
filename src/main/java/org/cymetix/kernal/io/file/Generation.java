/*
 * Reads a Source's "generated" property case-insensitively, checking for auto, manual, then sync,
 * and returns null when none appears.
 */
package org.cymetix.kernal.io.file;

import org.cymetix.kernal.io.Source;

public enum Generation
{
	AUTO,
	MANUAL,
	SYNC;

	public static Generation parseSource(final Source s) throws IllegalArgumentException
	{
		final String value = s.getProperty("generated").toLowerCase();
		if(value.contains("auto"))
			return AUTO;
		if(value.contains("manual"))
			return MANUAL;
		if(value.contains("sync"))
			return SYNC;
		return null;
	}
}
