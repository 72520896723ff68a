package org.cymetix.kernal.util;

import java.util.Iterator;
import java.util.Vector;

/**
 * Caches the iteration progress of an underlying iterator and once fully iterated,
 * allows any further iteration to complete much quicker from cache only and indefinitely
 * @param <E>
 */
public class CachingIterable<E> implements Iterable<E> {
	private Iterator<E> sourceIterator = null;
	private Vector<E> cachedValues = null;
	private boolean usingCache = false;

	public CachingIterable(Iterator<E> i) {
		this.usingCache = false;

		cachedValues = new Vector<>(2000);
		sourceIterator = i;
	}
	
	@Override
	public Iterator<E> iterator() {
		// The first call drains the source completely into the cache. Every call, including the
		// first, then iterates the cache, so the source is read only once.
		if (!usingCache) {
			while (sourceIterator.hasNext()) {
				cachedValues.add(sourceIterator.next());
			}
			usingCache = true;
		}

		return cachedValues.iterator();
	}
}
