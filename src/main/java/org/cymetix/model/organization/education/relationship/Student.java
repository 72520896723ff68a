/*
 * Declares the Student relationship, linking a person to the school or university they attend
 * through two annotated link classes.
 */
package org.cymetix.model.organization.education.relationship;

import org.cymetix.api.agent.MetaDataAnnotations;
import org.cymetix.api.relationship.Relationship;
import org.cymetix.api.relationship.RelationshipLink;
import org.cymetix.model.demography.Person;
import org.cymetix.model.organization.education.School;
import org.cymetix.model.organization.education.University;

@MetaDataAnnotations.HistoricalMeaning("The students at a school or university.")
@Relationship.Icon("/org/cymetix/model/organization/education/School.png")
public class Student extends Relationship
{
    /**
     * StudyingAt accepts both School and University, so one relationship class serves both kinds
     * of institution.
     */
    @RelationshipLink.AllowedObjects({School.class, University.class})
    public static class StudyingAt extends RelationshipLink
    {
    }

    /**
     * Of holds the Person who is the student.
     */
    @RelationshipLink.AllowedObjects(Person.class)
    public static class Of extends RelationshipLink
    {
    }
}
