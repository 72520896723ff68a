/*
 * Declares which nation a ship or submarine sails under, linking the vessel (Of) to a Nation (By).
 */
package org.cymetix.model.technology.vehicle.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.organization.government.Nation;
import org.cymetix.model.technology.vehicle.Ship;
import org.cymetix.model.technology.vehicle.Submarine;

/**
 * The nation under whose flag a ship sails.
 *
 */
@MetaDataAnnotations.HistoricalMeaning("The nation under whose flag this vessel sailed.")
@Relationship.Icon("/org/cymetix/model/organization/government/Nation.png")
public class FlagNation extends Relationship {

    /**
     * Only ships and submarines can fly a flag here; aircraft and land vehicles are not allowed.
     */
    @RelationshipLink.AllowedObjects({Ship.class, Submarine.class})
    public static class Of extends RelationshipLink { }

    /**
     * The flag side accepts Nation objects only.
     */
    @RelationshipLink.AllowedObjects(Nation.class)
    public static class By extends RelationshipLink { }

}
