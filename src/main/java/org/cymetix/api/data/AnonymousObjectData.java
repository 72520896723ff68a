/*
 * Read-only view of an object's type, name, factoid and location.
 */
package org.cymetix.api.data;

import org.cymetix.api.object.RRObjectType;

public interface AnonymousObjectData {

    public RRObjectType getType();

    public Name getName();

    public Factoid getFactoid();

    public Location getLocation();

}
