/*
 * Defines the School object type as one shared instance whose constructor sets its description and
 * icon and associates it with the Teacher and Student relationships.
 */
package org.cymetix.model.organization.education;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.education.relationship.Student;
import org.cymetix.model.organization.education.relationship.Teacher;

public class School extends RRObjectType
{
    public static final School TYPE = new School();
    
    private School()
    {
        description("A school or other educational insitution.");
        icon(Source.getIcon("/org/cymetix/model/organization/education/School.png"));
        
        // These are the same relationship classes whose At and StudyingAt links list School as an
        // allowed object.
        associateWith(Teacher.class);
        associateWith(Student.class);
    }
}
