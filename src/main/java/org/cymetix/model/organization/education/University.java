/*
 * Defines the University object type as one shared instance that is associated with the Professor
 * and Student relationships; unlike School, it does not register Teacher.
 */
package org.cymetix.model.organization.education;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;
import org.cymetix.model.organization.education.relationship.Professor;
import org.cymetix.model.organization.education.relationship.Student;

public class University extends RRObjectType
{
    public static final University TYPE = new University();
    
    private University()
    {
        description("A University of higher education.");
        icon(Source.getIcon("/org/cymetix/model/organization/education/University.png"));
        
        associateWith(Professor.class);
        associateWith(Student.class);
    }
}
