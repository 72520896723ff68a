/*
 * Declares the captain relationship as two typed links: Of holds the vehicle and By holds the
 * person in command. Neither link carries data.
 */
package org.cymetix.model.technology.vehicle.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;
import org.cymetix.model.technology.vehicle.BomberPlane;
import org.cymetix.model.technology.vehicle.CargoPlane;
import org.cymetix.model.technology.vehicle.FighterPlane;
import org.cymetix.model.technology.vehicle.Helicopter;
import org.cymetix.model.technology.vehicle.PassengerPlane;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.technology.vehicle.Submarine;

/**
 * A relationship between a vehicle and the captain of the vehicle.
 *
 */
@MetaDataAnnotations.HistoricalMeaning("The captain of a vessel.")
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
public class Captain extends Relationship {

    /**
     * Only aircraft, ships and submarines are allowed on the vehicle side; land and rail vehicles
     * use Driver instead.
     */
    @RelationshipLink.AllowedObjects({BomberPlane.class, CargoPlane.class, FighterPlane.class,
        Helicopter.class, PassengerPlane.class, Ship.class, Submarine.class})
    public static class Of extends RelationshipLink { }

    /**
     * The captain side accepts Person objects only.
     */
    @RelationshipLink.AllowedObjects(Person.class)
    public static class By extends RelationshipLink { }

}
