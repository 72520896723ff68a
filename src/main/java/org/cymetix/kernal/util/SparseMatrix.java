package org.cymetix.kernal.util;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * A map of objects stored in memory, but that will empty themselves out if there are too many. The objects stored in this matrix should be big enough that
 * it makes sense to reacquire the object from disk as necessary.
 */
public class SparseMatrix<T> {

	private final int array_hash_switchover = 25;
	private final int recent_values_to_protect = 100;
	private int itemsToProtect = recent_values_to_protect;
	
	private int w;
	private int h;
	
	private T[][] array;
	private HashMap<Long,WeakReference<T>> hash;
	
	private Queue<T> recent = new ArrayBlockingQueue<T>(recent_values_to_protect);
	/** Sets up a Sparse Matrix with a given size and a given number of recent items to protect. */
	public SparseMatrix(int w, int h, int itemsToProtect) {
		this(w,h);
		this.itemsToProtect = itemsToProtect;
		// The capacity must be at least 1, because ArrayBlockingQueue rejects smaller capacities
		// with IllegalArgumentException.
		recent = new ArrayBlockingQueue<T>(itemsToProtect);
	}
	/** Set up a Sparse Matrix of a particular size */
	@SuppressWarnings("unchecked")
	public SparseMatrix(int w, int h) {
		this.w = w;
		this.h = h;
		
		// If both sides are at most 25, a dense array holds strong references. Otherwise a map
		// holds weak references that the collector may clear. For example, 25x25 uses the array
		// and 26x5 uses the map.
		if (w <= array_hash_switchover && h <= array_hash_switchover) { // If the size is small enough, we can just use a matrix
			array = (T[][]) new Object[w][h];
		} else { // If the size is too big, we will use a hashmap
			hash = new HashMap<Long, WeakReference<T>>();
		}	
	}

	/** Gets the given position */
	public synchronized T get(int x, int y) {
		// An out-of-range position reads as null, the same as an empty cell.
		if (x >= w || y >= h || x < 0 || y < 0) {
			return null;
		}

		
		if (w <= array_hash_switchover && h <= array_hash_switchover) { // If the size is small enough, we can just use a matrix

			return array[x][y];

		} else { // If the size is too big, we will use a hashmap
			// The long key is x * h + y. This is guaranteed to be unique because of boundary checks. In essence, this is an efficient way
			// of hashing a 2-dimensional matrix
			Long key = ((long)x) * h + y;
			// For x=3, y=7 and h=100 the key is 307. The long cast keeps x*h from overflowing int.
			WeakReference<T> ref = hash.get(key);
			if (ref != null && ref.get() != null) {
				T value = ref.get();				
				// The queue keeps strong references, so recently read map values stay reachable.
				// It is trimmed to five below capacity before the offer, so the oldest entry
				// leaves first. The same value may be queued more than once.
				if (recent.size() >= itemsToProtect - 5) {
					recent.poll();
				}
				
				recent.offer(value);
				return value;
			} else {
				// Drops an entry whose value was collected. Entries that are never read again stay
				// in the map, which is why the count below is only approximate.
				hash.remove(key); // Clean out
			}
		}

		return null;
	}

	/** Puts a value at a given position */
	public synchronized void put(int x, int y, T item) {
		// A put to an out-of-range position is silently ignored.
		if (x >= w || y >= h || x < 0 || y < 0) {
			return;
		}
		
		if (w <= array_hash_switchover && h <= array_hash_switchover) { // If the size is small enough, we can just use a matrix
			array[x][y] = item;
		} else {
			// The long key is x * h + y. This is guaranteed to be unique because of boundary checks. In essence, this is an efficient way
			// of hashing a 2-dimensional matrix
			Long key = ((long)x) * h + y;
			hash.put(key, new WeakReference<T>(item));
		}
		
	}

	public void itemsToProtect(int updatedCountOfItemsToProtect) {
		if (itemsToProtect == updatedCountOfItemsToProtect) {
			return;
		}
		itemsToProtect = updatedCountOfItemsToProtect;
		Queue<T> old = recent;
		recent = new ArrayBlockingQueue<T>(itemsToProtect);
		// Carry over as many protected items as fit into the new queue
		while (!old.isEmpty() && ((ArrayBlockingQueue<T>) recent).remainingCapacity() > 0) {
			recent.add(old.poll());
		}
	}
	
	/** Enables force removal of some recent items. To determine how many items to purge, the recent item queue size is multiplied
	 * by the given fraction.
	 * @param fractionToPurge the fraction to purge between 0 and 1
	 * @return the number of items removed from being protected
	 */
	public synchronized int purgeProtectedItems(double fractionToPurge) {
		if (fractionToPurge <= 0 || recent.isEmpty()) {
			return 0;
		}
		
		// Ceil makes any positive fraction purge at least one item, and fractions above 1 are
		// clamped. For example, 7 items at 0.5 purges 4.
		int itemsToPurge = (int) Math.ceil(recent.size() * Math.min(1,fractionToPurge));
		for (int i = 0; i < itemsToPurge; i++) {
			recent.poll();
		}
		return itemsToPurge;
	}
	
	public synchronized int protectedItemCount() {
		return recent.size();
	}

	/** Returns the number of objects stored inside this map. As an implementation detail, you probably shouldn't rely on this method returning a precise value. */
	@SuppressWarnings("unchecked")
	public synchronized int approximateEntryCount() {
		if (w <= array_hash_switchover && h <= array_hash_switchover) { // If the size is small enough, we can just use a matrix
			int count = 0;
			for (int _x = 0; _x < w; _x++) {
				for (int _y = 0; _y < h; _y++) {
					if (array[_x][_y] != null) {
						count++;
					}
				}
			}
			return count;
		} else { // If the size is too big, we will use a hashmap
			// This count includes entries whose weak references were cleared but have not yet been
			// read.
			return hash.size();
		}		
	}
	
}
