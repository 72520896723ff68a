/*
 * Wraps a non-null Pattern3D so a for-each loop can walk all its elements depth first, each
 * iterator call starting a fresh ElementNodeIterator.
 */
package org.cymetix.api.data.element3d;

import java.util.Iterator;
import java.util.Objects;

class ElementNodeIterable implements Iterable<Element3D> {
    
    final Pattern3D pattern;
    
    ElementNodeIterable(final Pattern3D pattern) {
        Objects.requireNonNull(pattern);
        
        this.pattern = pattern;
    }
    
    @Override
    public Iterator<Element3D> iterator() {
        return new ElementNodeIterator(this);
    }
	
}
