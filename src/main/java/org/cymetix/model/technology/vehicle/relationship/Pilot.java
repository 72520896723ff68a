/*
 * Declares the pilot relationship as two typed links: Of holds the vehicle and By holds the person
 * flying or steering it.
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
 * A relationship between a vehicle and the pilot of the vehicle.
 *
 */
@MetaDataAnnotations.HistoricalMeaning("The pilot of a vessel.")
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
public class Pilot extends Relationship {

    /**
     * Accepts ships and submarines as well as aircraft, the same set as Captain and FirstOfficer.
     */
    @RelationshipLink.AllowedObjects({BomberPlane.class, CargoPlane.class, FighterPlane.class,
        Helicopter.class, PassengerPlane.class, Ship.class, Submarine.class})
    public static class Of extends RelationshipLink { }

    /**
     * The pilot side accepts Person objects only.
     */
    @RelationshipLink.AllowedObjects(Person.class)
    public static class By extends RelationshipLink { }

}
