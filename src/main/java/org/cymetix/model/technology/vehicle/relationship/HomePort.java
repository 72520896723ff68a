package org.cymetix.model.technology.vehicle.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.technology.vehicle.Submarine;
import org.cymetix.model.world.location.City;

/**
 * The home port of a ship or submarine.
 *
 */
@MetaDataAnnotations.HistoricalMeaning("The home port city of a ship or submarine.")
@Relationship.Icon("/org/cymetix/model/world/location/City.png")
public class HomePort extends Relationship {

    /**
     * The ship or submarine whose home port we know.
     */
    @RelationshipLink.AllowedObjects({Ship.class, Submarine.class})
    public static class Of extends RelationshipLink { }

    /**
     * The home port city.
     */
    @RelationshipLink.AllowedObjects(City.class)
    public static class Location extends RelationshipLink { }

}
