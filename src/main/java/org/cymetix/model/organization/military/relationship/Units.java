/*
 * Builds a hierarchy of military forces. Superior is the parent side and takes an army, navy or
 * air force, and Unit is the element side and takes the listed unit types. The relationship also
 * declares aggregate handling through UnitsData and UnitsHandler, with a 3D pattern view. Its
 * individual links propagate until another relationship or event of the same type is reached.
 */
package org.cymetix.model.organization.military.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.data.view.Pattern3DView;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.organization.military.AirForce;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.organization.military.Navy;
import org.cymetix.model.technology.vehicle.Archer;
import org.cymetix.model.technology.vehicle.Armor;
import org.cymetix.model.technology.vehicle.Artillery;
import org.cymetix.model.technology.vehicle.Battery;
import org.cymetix.model.technology.vehicle.BomberPlane;
import org.cymetix.model.technology.vehicle.Cavalry;
import org.cymetix.model.technology.vehicle.FieldHeadquarters;
import org.cymetix.model.technology.vehicle.FighterPlane;
import org.cymetix.model.technology.vehicle.Helicopter;
import org.cymetix.model.technology.vehicle.Infantry;
import org.cymetix.model.technology.vehicle.MechanizedInfantry;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.technology.vehicle.Submarine;

/**
 * UnitsHandler fills both the handler and the interpolator role, so a change to it affects both
 * how aggregates are handled and how they are interpolated.
 */
@MetaDataAnnotations.HistoricalMeaning("The units that comprise a larger military entity.")
@MetaDataAnnotations.Featured
@Relationship.Icon(value="/org/cymetix/model/organization/military/Army.png")
@Relationship.Individual(propagation=Relationship.PropagationBehavior.PROPAGATE_UNTIL_HIT_ANOTHER_RELATIONSHIP_OR_EVENT_OF_SAME_TYPE)
@Relationship.Aggregate(
        data=UnitsData.class,
        handler=UnitsHandler.class,
        interpolator=UnitsHandler.class,
        view=Pattern3DView.class
)
public class Units extends Relationship {


    /**
     * Only the three top-level services may stand above a unit, shown as "is unit of".
     */
    @RelationshipLink.AllowedObjects({
            Army.class,
            Navy.class,
            AirForce.class,
    })
    @RelationshipLink.Parent
    @RelationshipLink.DisplayAs("is unit of")
    public static class Superior extends RelationshipLink {

    }


    @RelationshipLink.AllowedObjects({
            // The listed types include aircraft, ships and field headquarters. Marines is accepted
            // as a combatant in Combatants but is not listed here.
            Archer.class,
            Armor.class,
            Artillery.class,
            Battery.class,
            BomberPlane.class,
            Cavalry.class,
            FieldHeadquarters.class,
            FighterPlane.class,
            Helicopter.class,
            Infantry.class,
            MechanizedInfantry.class,
            Ship.class,
            Submarine.class,
    })
    @RelationshipLink.Element
    @RelationshipLink.DisplayAs("has unit")
    public static class Unit extends RelationshipLink {

    }
}
