package org.cymetix.kernal.util;

import java.util.Iterator;
import java.util.Vector;

/**
 * Caches the iteration progress of an underlying iterator and once fully iterated,
 * allows any further iteration to complete much quicker from cache only and indefinitely
 * @param <E>
 */
public class CachingIterator<E> implements Iterator<E> {
	private Iterator<E> sourceIterator = null;
	private Vector<E> cachedValues = null;
	private boolean usingCache = false;

	/**
	 * With a supplier, this replays the supplier's cache and shares its Vector. The supplier
	 * should be fully iterated before the replay starts.
	 */
	public CachingIterator(Iterator<E> i, CachingIterator<E> cachedSupplier) {
		if (cachedSupplier == null) {
			this.usingCache = false;

			cachedValues = new Vector<>(1000);
			sourceIterator = i;
		} else {
			this.usingCache = true;

			cachedValues = cachedSupplier.cachedValues;
			sourceIterator = cachedValues.iterator();
		}
	}
	
	@Override
	public boolean hasNext() {
		return sourceIterator.hasNext();
	}

	@Override
	public E next() {
		E value = sourceIterator.next();

		// Only the source pass records values. A replay must not append to the shared cache it is
		// reading.
		if (!usingCache) {
			cachedValues.add(value);
		}

		return value;
	}

	@Override
	public void remove() throws UnsupportedOperationException, IllegalStateException {
		throw new UnsupportedOperationException();
    }
}
