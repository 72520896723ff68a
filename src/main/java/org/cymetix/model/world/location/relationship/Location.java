/*
 * Declares the location relationship type. It registers LocationData as the data, LocationHandler
 * as the handler and interpolator, LocationEditor as the editor, and a location view. Of links the
 * located object, and Surface may only link a Planet.
 */
package org.cymetix.model.world.location.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.Coordinate;
import org.cymetix.api.data.CoordinateBounds;
import org.cymetix.api.data.view.LocationView;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.world.planet.Planet;

@MetaDataAnnotations.HistoricalMeaning("A geographic location on a planet's surface.")
@MetaDataAnnotations.Featured
@Relationship.Icon("/org/cymetix/model/world/location/relationship/Location.png")
@Relationship.Individual
@Relationship.Aggregate(data = LocationData.class, handler = LocationHandler.class, interpolator = LocationHandler.class, editor = LocationEditor.class, view = LocationView.class)
public class Location extends Relationship implements org.cymetix.api.data.Location {

    @RelationshipLink.AllowedObjects({})
    public static class Of extends RelationshipLink {}

    @RelationshipLink.AllowedObjects(Planet.class)
    public static class Surface extends RelationshipLink {}

    /**
     * The base type holds no coordinates, so both accessors throw UnsupportedOperationException.
     * LocationData overrides them with its stored coordinate.
     */
    @Override
    public CoordinateBounds getBounds() {
        throw new UnsupportedOperationException(this.getClass() + " Not supported yet.");
    }

    @Override
    public Coordinate getCenter() {
        throw new UnsupportedOperationException(this.getClass() + " Not supported yet.");
    }


}
