/*
 * Declares the crew relationship between a vehicle (Of) and its members (Member). The Aggregate
 * annotation wires in CrewData to hold the crew count and CrewHandler to apply proposals and to
 * interpolate states.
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
 * The crew on a ship, aircraft, or other vehicle.
 * For passengers see {@link Passengers}.
 *
 */
@MetaDataAnnotations.HistoricalMeaning("The crew of a vessel.")
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
@Relationship.Aggregate(data=CrewData.class, handler=CrewHandler.class, interpolator=CrewHandler.class)
public class Crew extends Relationship {

    /**
     * The vehicle set matches Captain, FirstOfficer and Pilot: aircraft, ships and submarines, but
     * no land vehicles.
     */
    @RelationshipLink.AllowedObjects({BomberPlane.class, CargoPlane.class, FighterPlane.class,
        Helicopter.class, PassengerPlane.class, Ship.class, Submarine.class})
    public static class Of extends RelationshipLink { }

    /**
     * Crew members must be Person objects.
     */
    @RelationshipLink.AllowedObjects(Person.class)
    public static class Member extends RelationshipLink { }

}
