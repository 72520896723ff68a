/*
 * A relationship type that joins a person, through the Of link, to a Need object, through the
 * ForNeed link.
 */
package org.cymetix.model.demography.desire;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;

@MetaDataAnnotations.HistoricalMeaning(
        "Diseases afflicting a person.")
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
public class Desire extends Relationship {

    /**
     * This link end accepts only Person objects.
     */
    @RelationshipLink.AllowedObjects(Person.class)
    public static class Of extends RelationshipLink {

    }

    /**
     * This link end accepts only objects of the Need type.
     */
    @RelationshipLink.AllowedObjects(Need.class)
    public static class ForNeed extends RelationshipLink {

    }

}
