/*
 * Ties a military organization to its leader: LedBy accepts only a Person, and Of accepts an army,
 * navy or air force.
 */
package org.cymetix.model.organization.military.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.military.AirForce;
import org.cymetix.model.organization.military.Army;
import org.cymetix.model.organization.military.Navy;

@MetaDataAnnotations.HistoricalMeaning("The leader of an organization, team, or military unit.")
@Relationship.Icon(value="/org/cymetix/model/demography/Person.png")
public class Leader extends Relationship {


    /**
     * Neither link is marked Parent or Element, so the two sides are told apart only by the types
     * they allow.
     */
    @RelationshipLink.AllowedObjects({ Person.class })
    public static class LedBy extends RelationshipLink {

    }


    @RelationshipLink.AllowedObjects({
            Army.class,
            Navy.class,
            AirForce.class,
    })
    public static class Of extends RelationshipLink {

    }
}
