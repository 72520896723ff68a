package org.cymetix.api.data;

import java.io.Serializable;

/**
 * <p>
 * This describes the altitude state of an object in 3D space relative to the
 * surface of the planet.
 * </p><p>
 * Also includes other elevation above and below the surface. Such as an elevated highway 
 * crossing over a road, an underground train track, or water for a submarine.
 * </p>
 */
public enum Elevation implements Serializable {
	/** Typical elevation for vessels on the surface in 3D space */
	NORMAL,
	/** For vessels that are above the surface in 3D space */
	ELEVATED,
	/** For something like a tresseled highway or a train track */
	TRESSEL,
	/** For something that drives or burrows under ground */
	UNDERGROUND,
	/** For something that uses a tunnel or goes down so far it uses pressure to escape instead of physically removing dirt */
	TRENCHED;
	
	/**
	 * Same text as name(), so the output round-trips through valueOf, e.g. "TRESSEL".
	 */
	public String toString(){
		return name();
	}
}
