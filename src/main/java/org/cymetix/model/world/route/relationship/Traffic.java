package org.cymetix.model.world.route.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.technology.vehicle.Car;
import org.cymetix.model.technology.vehicle.Truck;
import org.cymetix.model.world.route.Road;

/**
 * A {@link Relationship} that represents the traffic on a {@link Road}.
 */
@MetaDataAnnotations.HistoricalMeaning("The traffic on a road.")
@Relationship.Icon("/org/cymetix/model/technology/vehicle/Car.png")
public class Traffic extends Relationship {

    /**
     * The {@link RelationshipLink} between this {@link Traffic} and the
     * {@link Car}s and {@link Truck}s that travel on its {@link Road}.
     */
    @RelationshipLink.AllowedObjects({ Car.class, Truck.class })
    public static class With extends RelationshipLink {
    }

    /**
     * The {@link RelationshipLink} between this {@link Traffic} and the
     * {@link Road} onto which the traffic flows.
     */
    @RelationshipLink.AllowedObjects(Road.class)
    public static class OnRoad extends RelationshipLink {
    }
}
