package org.cymetix.model.technology.vehicle.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.technology.vehicle.Railcar;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.technology.vehicle.Submarine;
import org.cymetix.model.technology.vehicle.Train;
import org.cymetix.model.technology.vehicle.Truck;
import org.cymetix.model.technology.vehicle.Wagon;

/**
 * The cargo stored on a vehicle, either for local transport or for trade.
 *
 */
@MetaDataAnnotations.HistoricalMeaning("The relationship between items of cargo and the vehicle that carries it.")
@Relationship.Icon("/org/cymetix/model/technology/goods/Container.png")
@Relationship.Aggregate(data=CargoData.class, handler=CargoHandler.class, interpolator=CargoHandler.class)
public class Cargo extends Relationship {

    /**
     * The ship, truck, train, or other vehicle carrying the cargo.
     */
    @RelationshipLink.AllowedObjects({Ship.class, Truck.class, Train.class, Railcar.class, Submarine.class, Wagon.class})
    public static class CarriedBy extends RelationshipLink { }

    /**
     * The item of cargo being carried.
     */
    @RelationshipLink.AllowedObjects({})
    public static class Of extends RelationshipLink { }

}
