package org.cymetix.api.data.element3d;

import java.io.Serializable;
import java.util.Optional;

import org.cymetix.api.data.CoordinateRelativePosition;

/**
 * A group of points of interest collected into a single map element.
 */
public abstract class AggregateGroup extends ElementGroup implements Serializable
{
	public abstract int instances();
	
	/**
	 * Return the position of the given instance in a newly created
	 * {@link CoordinateRelativePosition}.
	 * 
	 * @param instanceid
	 */
	public CoordinateRelativePosition location(int instanceid) {
		// Allocates a new position on every call. Loops over many instances should reuse one
		// through the two-argument form.
		return location(instanceid, new CoordinateRelativePosition());
	}
	
	/**
	 * Return a reference to the supplied {@link CoordinateRelativePosition}, but
	 * containing only the <code>instanceid</code> value of the position data
	 * in the original aggregation.
	 * 
	 * @param instanceid
	 * @param reusableLoc
	 */
	public abstract CoordinateRelativePosition location(int instanceid, CoordinateRelativePosition reusableLoc);
	
	/** Not currently available for aggregate groups. */
	public Optional<Element3D> element(int instanceid) {
		// Always empty, so callers must use location() for aggregate instances.
		return Optional.empty();
	}
}
