/*
 * Declares the relationship between a conflict and the parties fighting in it, entirely through
 * annotations on empty link classes. Engagement is the parent side and takes the war or battle.
 * Combatant is the element side and lists every kind of object allowed to fight in it.
 */
package org.cymetix.model.organization.military.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.kernal.engine.handler.relativeposition.CombatantsHandler;
import org.cymetix.model.demography.Person;
import org.cymetix.model.demography.ethnicity.CulturalGroup;
import org.cymetix.model.organization.government.Government;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.organization.military.Battle;
import org.cymetix.model.organization.military.War;
import org.cymetix.model.technology.vehicle.Archer;
import org.cymetix.model.technology.vehicle.Armor;
import org.cymetix.model.technology.vehicle.Artillery;
import org.cymetix.model.technology.vehicle.Cavalry;
import org.cymetix.model.technology.vehicle.Infantry;
import org.cymetix.model.technology.vehicle.Marines;
import org.cymetix.model.technology.vehicle.MechanizedInfantry;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.technology.vehicle.Submarine;
import org.cymetix.model.world.location.City;

@MetaDataAnnotations.Featured
@MetaDataAnnotations.HistoricalMeaning("The military units, nations, or others engaged in a war, battle, or other named conflict.")
@Relationship.Icon(value="/org/cymetix/model/organization/military/Army.png")
public class Combatants extends Relationship {



    /**
     * Element side of the relationship, shown as "has combatant"; CombatantsHandler is named as
     * the co-location handler for these links.
     */
    @RelationshipLink.Element
    @RelationshipLink.DisplayRelationshipAsRelationshipName
    @RelationshipLink.AllowedObjects({
        // Whole organizations (army, nation, government, city, cultural group, person) and
        // individual unit types are all accepted; Navy and AirForce do not appear here, although
        // Units and Leader accept them.
        Army.class,
        Person.class,
        Nation.class,
        City.class,
        CulturalGroup.class,
        Government.class,
        Infantry.class,
        Artillery.class,
        Cavalry.class,
        Armor.class,
        Archer.class,
        Marines.class,
        MechanizedInfantry.class,
        Ship.class,
        Submarine.class,
    })
    @RelationshipLink.CoLocated(value=CombatantsHandler.class)
    @RelationshipLink.DisplayAs("has combatant")
    public static class Combatant extends RelationshipLink {

    }


    /**
     * Parent side, holding the conflict that the combatants belong to; it has its own battle icon,
     * separate from the relationship's army icon.
     */
    @RelationshipLink.Parent
    @RelationshipLink.DisplayRelationshipAsLinkName
    @RelationshipLink.Icon(value="/org/cymetix/model/organization/military/Battle.png")
    @RelationshipLink.AllowedObjects({
            // Only wars and battles may fill the parent side, so any other kind of named conflict
            // cannot hold combatants through this link.
            War.class,
            Battle.class,
    })
    @RelationshipLink.DisplayAs("is engaged at")
    public static class Engagement extends RelationshipLink {

    }
}
