/*
 * Defines the single shared object type for prizes, which has a description and an icon.
 */
package org.cymetix.model.demography.education;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;

public class Prize extends RRObjectType {

    /**
     * This is the only instance, because the constructor is private.
     */
    public static final Prize TYPE = new Prize();

    private Prize() {
        description("A type of object that represents a prize.");
        icon(Source.getIcon("/org/cymetix/model/demography/belief/Idea.png"));
    }

}
