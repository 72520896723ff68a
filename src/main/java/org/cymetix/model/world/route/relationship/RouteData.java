/*
 * Stores a route's path and answers location queries from it. Bounds and center come from the
 * path, emptiness from its coordinate count, and the object count from its length in meters.
 * Clones reuse the existing Of link; the shallow copy shares the Path instance, while the deep
 * copy clones it.
 */
package org.cymetix.model.world.route.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.data.Path;
import org.cymetix.api.object.RRObject;
import org.cymetix.api.relationship.AggregateRelationship;
import org.cymetix.api.relationship.UnresolvedLinkException;

/**
 * A relationship describing the location data of a world route structure.
 */
public class RouteData extends Route implements AggregateRelationship {
	
	/**
	 * Starts as an empty path, so a new instance reports isEmpty as true until a path is set.
	 */
	private Path route = new Path();
	
	/** Create this relationship bound to the supplied object */
	public RouteData(RRObject object) {
		link(new Of().object(object));
	}
	
	public RouteData(RRObject object, Path initialPath) {
		link(new Of().object(object));
		route = initialPath;
	}
	
	/** Create this relationship bound using a new or existing relationship link */
	protected RouteData(Of link) {
		link(link);
	}

	@Override
	public CoordinateBounds getBounds() {
		return route.getBounds();
	}

	@Override
	public Coordinate getCenter() {
		return route.getCenter();
	}
	
	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.WhenToUse("")
	@MetaDataAnnotations.DedicatedEditing
	public Path route() {
		return route;
	}
	
	/**
	 * Rejecting null keeps getBounds and getCenter from dereferencing a missing path.
	 */
	public void route(Path route) {
		if(route == null) 
			throw new IllegalArgumentException("Path can not be null.");
		this.route = route;
	}
	
	@Override
	public RouteData clone() {
		return cloneShallow();
	}

	@Override
	public RouteData cloneShallow() {
		RouteData d = new RouteData((Of)getRelationshipLink1());
		// Both instances hold the same Path, so editing it through one changes the other.
		d.route(route());
		return d;
	}

	@Override
	public RouteData cloneDeep() {
		RouteData d = new RouteData((Of)getRelationshipLink1());
		d.route((Path)route().clone());
		return d;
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
	public boolean isEmpty() {
		return route() == null || route().getNumberOfCoordinates() == 0;
	}

	@MetaDataAnnotations.ModelData
	@MetaDataAnnotations.Units("m")
	@Override
	public long getCountOfObjects() {
		if(route == null) 
			return 0;
		else
			return (long)route.getLengthInMeters();
	}

	@Override
	public AggregateRelationship clone_2() {
		return clone();
	}
}
