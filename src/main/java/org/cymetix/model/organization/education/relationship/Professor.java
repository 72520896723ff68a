/*
 * Declares the Professor relationship between a person and a university through two link classes,
 * each limited by its annotation to one object type.
 */
package org.cymetix.model.organization.education.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.education.University;

@MetaDataAnnotations.HistoricalMeaning("A professor at a university.")
@Relationship.Icon("/org/cymetix/model/organization/education/School.png")
public class Professor extends Relationship
{
    /**
     * At accepts only University, while Teacher.At also accepts School.
     */
    @RelationshipLink.AllowedObjects(University.class)
    public static class At extends RelationshipLink
    {
    }

    /**
     * Of holds the Person who holds the professorship.
     */
    @RelationshipLink.AllowedObjects(Person.class)
    public static class Of extends RelationshipLink
    {
    }
}
