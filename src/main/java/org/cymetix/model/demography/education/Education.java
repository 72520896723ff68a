/*
 * A relationship type that ties a person, through the Of link, to a Degree, through the Attained
 * link, and to the place where it was earned, through the Location link.
 */
package org.cymetix.model.demography.education;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.education.School;
import org.cymetix.model.organization.education.University;

@MetaDataAnnotations.HistoricalMeaning(
        "Educational degrees attained by a person.")
@Relationship.Icon("/org/cymetix/model/demography/Person.png")
public class Education extends Relationship {

    @RelationshipLink.AllowedObjects(Person.class)
    public static class Of extends RelationshipLink {

    }

    @RelationshipLink.AllowedObjects(Degree.class)
    public static class Attained extends RelationshipLink {

    }

    /**
     * This link end accepts either of two object types, a School or a University.
     */
    @RelationshipLink.AllowedObjects( {School.class, University.class})
    public static class Location extends RelationshipLink {

    }

}
