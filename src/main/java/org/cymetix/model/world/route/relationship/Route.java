/*
 * Declares the route relationship, the fixed path of a structure across a planet's surface, and
 * wires RouteData, RouteHandler and RouteEditor to it through the aggregate annotation. It is also
 * a Location, but only RouteData answers bounds and center, from its path.
 */
package org.cymetix.model.world.route.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.data.Location;
import org.cymetix.api.data.view.DataGraph;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.world.planet.Planet;

@Relationship.Icon("/org/cymetix/model/world/location/relationship/Location.png")
@Relationship.Individual
@Relationship.Aggregate(
	data=RouteData.class, 
	handler=RouteHandler.class,
	interpolator=RouteHandler.class,
	editor=RouteEditor.class,
	view=DataGraph.class
)
@MetaDataAnnotations.HistoricalMeaning("A fixed route of a structure across a planet's surface.")
@MetaDataAnnotations.Featured
public class Route extends Relationship implements Location {
	
	@Override
	public CoordinateBounds getBounds() {
		throw new UnsupportedOperationException(getClass() + " Not supported yet.");
	}

	@Override
	public Coordinate getCenter() {
		throw new UnsupportedOperationException(getClass() + " Not supported yet.");
	}
	
	@RelationshipLink.AllowedObjects({})
	public static class Of extends RelationshipLink { }
	
	/**
	 * Binds the route to the planet whose surface it crosses. The Of link, by contrast, lists no
	 * allowed object classes.
	 */
	@RelationshipLink.AllowedObjects({Planet.class})
	public static class Surface extends RelationshipLink { }
	
}
