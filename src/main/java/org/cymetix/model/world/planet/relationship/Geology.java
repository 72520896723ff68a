/*
 * Declares the relationship tying a geologic feature to its planet, with two link kinds
 * restricting which object types may sit on each end.
 */
package org.cymetix.model.world.planet.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.world.planet.Planet;
import org.cymetix.model.world.planet.Volcano;

/**
 * A relationship between a landform and the planet on which it is found.
 */ 
@MetaDataAnnotations.HistoricalMeaning(
        "The relationship between a geologic feature and the planet"
                + " on which it resides.")
@Relationship.Icon("/org/cymetix/model/world/planet/Planet.png")
public class Geology extends Relationship {
    /**
     * Of links accept only Planet objects, as set by AllowedObjects.
     */
    @RelationshipLink.AllowedObjects(Planet.class)
    public static class Of extends RelationshipLink {}

    /**
     * On links accept only Volcano objects.
     */
    @RelationshipLink.AllowedObjects(Volcano.class)
    public static class On extends RelationshipLink {} 
}
