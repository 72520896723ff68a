package org.cymetix.model.demography.belief;

import org.cymetix.api.object.RRObjectType;
import org.cymetix.kernal.io.Source;

/**
 * Single shared object type for religions and belief systems; it shares the Idea icon.
 */
public class Religion extends RRObjectType {
    
    public static final Religion TYPE = new Religion();

    private Religion() {
        description("An organized religion or a cohesive set of beleifs.");
        icon(Source.getIcon("/org/cymetix/model/demography/belief/Idea.png"));
    }

}
