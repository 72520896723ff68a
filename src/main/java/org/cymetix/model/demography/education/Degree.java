/*
 * Defines the single shared object type for educational degrees, which has a description and an
 * icon.
 */
package org.cymetix.model.demography.education;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;

public class Degree extends RRObjectType {

    /**
     * This is the only instance, because the constructor is private.
     */
    public static final Degree TYPE = new Degree();

    private Degree() {
        description("A type of object that represents an educational degree.");
        icon(Source.getIcon("/org/cymetix/model/demography/belief/Idea.png"));
    }

}
