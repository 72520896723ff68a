/*
 * Declares a relationship for an object's movement across a planet's surface, whose annotations
 * name the data, handler, interpolator, editor and view classes used for aggregated records. Two
 * link kinds are defined, and the bounds and center queries throw here, so real values come from a
 * subclass such as MovementData.
 */
package org.cymetix.model.world.location.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.data.view.LocationView;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.world.planet.Planet;

@MetaDataAnnotations.HistoricalMeaning("A movement across a planet's surface.")
@MetaDataAnnotations.Featured
@Relationship.Icon("/org/cymetix/model/world/location/relationship/Location.png")
@Relationship.Individual
@Relationship.Aggregate(
        data=MovementData.class,
        handler=MovementHandler.class,
        interpolator=MovementHandler.class,
        editor=MovementEditor.class,
        view = LocationView.class
)
public class Movement extends Relationship implements org.cymetix.api.data.Location {    
    /**
     * Of is the link that MovementData's constructor attaches to the moving object; its
     * allowed-object list is empty.
     */
    @RelationshipLink.AllowedObjects({})
    public static class Of extends RelationshipLink {}

    /**
     * Surface links may only point to a Planet.
     */
    @RelationshipLink.AllowedObjects(Planet.class)
    public static class Surface extends RelationshipLink {}


    /**
     * Both location queries throw on this class; MovementData overrides them to return its stored
     * coordinate and a tiny bounds around it.
     */
    @Override
    public CoordinateBounds getBounds() {
        throw new UnsupportedOperationException(getClass() + " Not supported yet.");
    }

    @Override
    public Coordinate getCenter() {
        throw new UnsupportedOperationException(getClass() + " Not supported yet.");
    }
    
}
