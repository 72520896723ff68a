/*
 * Relates individual people to the military unit they serve in, with Member accepting only Person
 * objects.
 */
package org.cymetix.model.organization.military.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;

@MetaDataAnnotations.HistoricalMeaning("The individual soldiers who are members of a military unit.")
@Relationship.Icon(value="/org/cymetix/model/demography/Person.png")
public class Soldiers extends Relationship {


    @RelationshipLink.AllowedObjects({ Person.class })
    public static class Member extends RelationshipLink {

    }


    /**
     * This allowed-objects list is empty, so no type is named that may stand on the Of side.
     */
    @RelationshipLink.AllowedObjects({})
    public static class Of extends RelationshipLink {

    }
}
