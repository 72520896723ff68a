package org.cymetix.api.world;

import java.io.Serializable;

/**
 * Pairs a type definition and its source with the Type built from it.
 */
public class TypeLink implements Serializable {
    //Where to look for the definition
    public String provider;
    //The definition itself
    public String definition;
    //The new Type created from the data
    public Type rrtype;
}
