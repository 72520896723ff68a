/*
 * Defines the single shared object type for awards, which has a description and an icon.
 */
package org.cymetix.model.demography.education;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;

public class Award extends RRObjectType {

    /**
     * This is the only instance, because the private constructor blocks any others.
     */
    public static final Award TYPE = new Award();

    private Award() {
        description("A type of object that represents a historically significant award for acheivement.");
        icon(Source.getIcon("/org/cymetix/model/demography/belief/Idea.png"));
    }

}
