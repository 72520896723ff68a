/*
 * Stores one object's position as a single coordinate, starting at Coordinate.NOWHERE. It exposes
 * that coordinate both as the centre and as a small bounding box.
 */
package org.cymetix.model.world.location.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.UnresolvedLinkException;

public class LocationData extends Location implements AggregateRelationship {

	private Coordinate location = Coordinate.NOWHERE;
	public LocationData(RRObject object) {
		link(new Of().object(object));
	}
	protected LocationData(Of link) {
		link(link);
	}

	@Override
	public Coordinate getCenter() {
		return location;
	}

	@Override
	public CoordinateBounds getBounds() {
		// Builds new bounds around the stored coordinate on every call.
		return new CoordinateBounds(location, 1E-13);
	}
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.WhenToUse("")
	public Coordinate location() {
		return location;
	}
	public void location(Coordinate location) {
		// Refusing null keeps the coordinate non-null, so cloneDeep can always call
		// location.clone().
		if(location == null) {
			throw new IllegalArgumentException("Location can not be null, use Coordinate.UNKNOWN instead.");
		}
		this.location = location;
	}
	@Override
	public LocationData clone() {
		return cloneShallow();
	}
	@Override
	public LocationData cloneShallow() {
		// Shallow and plain cloning both delegate here, so every copy gets its own cloned
		// coordinate and shares the original's link.
		return cloneDeep();
	}
	@Override
	public LocationData cloneDeep() {
		LocationData d = new LocationData( (Of) getRelationshipLink1() );
		d.location = (Coordinate) location.clone();
		return d;
	}
	@Override
	public boolean isEmpty() {
		// Compared by identity, so only the NOWHERE instance itself counts as empty, while
		// Coordinate.UNKNOWN does not.
		return location == null || location == Coordinate.NOWHERE;
	}
	@Override
	public RRObject getObject() {
		try {
			return getObject1();
		} catch (UnresolvedLinkException ex) {
			ex.printStackTrace();
			throw new NullPointerException();
		}   
	}
	@Override
	public long getCountOfObjects() {
		// A location holds no member objects, so the count is always zero.
		return 0;
	}
	@Override
	public AggregateRelationship clone_2() {
		return clone();
	}
}
