/*
 * Another wreck data source taking all its behaviour unchanged from CSV.
 */
package org.cymetix.manager.resource.type.custom;

import org.cymetix.kernal.io.Source;
import org.cymetix.manager.resource.type.CSV;

public class ENCWrecks extends CSV {

    public ENCWrecks(Source source) {
        super(source);
    }
}
