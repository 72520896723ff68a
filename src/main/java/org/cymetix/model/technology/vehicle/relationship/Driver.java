/*
 * Declares the driver relationship as two typed links: Of holds a land or rail vehicle and By
 * holds the person driving it.
 */
package org.cymetix.model.technology.vehicle.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;
import org.cymetix.model.technology.vehicle.Armor;
import org.cymetix.model.technology.vehicle.Car;
import org.cymetix.model.technology.vehicle.ConstructionVehicle;
import org.cymetix.model.technology.vehicle.Crane;
import org.cymetix.model.technology.vehicle.Locomotive;
import org.cymetix.model.technology.vehicle.MechanizedInfantry;
import org.cymetix.model.technology.vehicle.Train;
import org.cymetix.model.technology.vehicle.Truck;

/**
 * The driver of a land vehicle.
 *
 */
@MetaDataAnnotations.HistoricalMeaning("The driver of a vehicle.")
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
public class Driver extends Relationship {

    /**
     * Unlike Captain and Pilot, this accepts only land and rail vehicles, so aircraft, ships and
     * submarines cannot take a driver link.
     */
    @RelationshipLink.AllowedObjects({Armor.class, Car.class, Crane.class,
            ConstructionVehicle.class, Locomotive.class,
            MechanizedInfantry.class, Train.class, Truck.class})
    public static class Of extends RelationshipLink { }

    /**
     * The driver must be a Person.
     */
    @RelationshipLink.AllowedObjects(Person.class)
    public static class By extends RelationshipLink { }

}
