/*
 * Declares the Teacher relationship between a person and an institution, using two link classes
 * whose annotations limit the objects they accept.
 */
package org.cymetix.model.organization.education.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.education.School;
import org.cymetix.model.organization.education.University;

@MetaDataAnnotations.HistoricalMeaning("A teacher at a school.")
@Relationship.Icon("/org/cymetix/model/organization/education/School.png")
public class Teacher extends Relationship
{
    /**
     * At accepts University as well as School, although University registers Professor rather than
     * Teacher.
     */
    @RelationshipLink.AllowedObjects({School.class, University.class})
    public static class At extends RelationshipLink
    {
    }

    /**
     * Of holds the Person who teaches.
     */
    @RelationshipLink.AllowedObjects(Person.class)
    public static class Of extends RelationshipLink
    {
    }
}
