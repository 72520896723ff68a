/*
 * Defines the single shared object type for needs, which has a description and an icon.
 */
package org.cymetix.model.demography.desire;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;

public class Need extends RRObjectType {

    /**
     * This is the only instance, because the constructor is private.
     */
    public static final Need TYPE = new Need();

    private Need() {
        description("A type of object that represents a need for goods or services, e.g. the root of an economic demand.");
        icon(Source.getIcon("/org/cymetix/model/demography/belief/Idea.png"));
    }

}
