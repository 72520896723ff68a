/*
 * Adds nothing to BasicSource; the Source passed in is all it holds.
 */
package org.cymetix.manager.resource.type;

import org.cymetix.kernal.io.Source;

/**
 * A file data source whose file is missing or could not be read. It keeps its source, so it can
 * be shown, saved in a world and replaced.
 */
public class Missing extends BasicSource {

    public Missing(Source source) {
        super(source);
    }
}
