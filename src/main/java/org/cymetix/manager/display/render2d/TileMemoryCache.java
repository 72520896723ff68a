/*
 * Holds decoded tiles in memory, one sparse matrix per zoom level, created on the first store at
 * that zoom and sized 2^z by 2^z. Each matrix keeps a limit on protected items, which
 * rebalanceProtectedTileLimits recomputes whenever a zoom level becomes active or a limit setter
 * runs. A memory listener registered in the constructor purges a quarter of the protected tiles
 * under CAUTION, half under CRITICAL, and drops every level under EMERGENCY. Public methods
 * synchronize on the instance, so lookups, stores and purges do not interleave.
 */
package org.cymetix.manager.display.render2d;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cymetix.kernal.util.BufferedImageWrapper;
import org.cymetix.kernal.util.MemoryManager;
import org.cymetix.kernal.util.SparseMatrix;

public class TileMemoryCache
{
	private static final Logger log = Logger.getLogger(TileMemoryCache.class.getName());

	/**
	 * 256 × 256 pixels at 4 bytes each, which is 262,144 bytes per tile.
	 */
	public static final int APPROXIMATE_DECODED_TILE_BYTES = 256 * 256 * Integer.BYTES;
	public static final int DEFAULT_MAX_PROTECTED_TILES_PER_ZOOM = 1200;
	public static final int DEFAULT_MAX_PROTECTED_TILES_TOTAL = 8000;

	SparseMatrix<BufferedImageWrapper>[] inMemoryCache;
	private volatile int maxProtectedTilesPerZoom = DEFAULT_MAX_PROTECTED_TILES_PER_ZOOM;
	private volatile int maxProtectedTilesTotal = DEFAULT_MAX_PROTECTED_TILES_TOTAL;
	
	public TileMemoryCache()
	{
		// Field initializers run before this body, so maxzoom is already 19 and the array has
		// slots 0 to 19; slot 0 stays unused because zoom 1 is the lowest accepted.
		inMemoryCache = new SparseMatrix[maxzoom + 1];

		MemoryManager.addListener(this::memoryAdjustment);

	}

	private int maxzoom = 19;
	public int maxzoom()
	{
		return maxzoom;
	}
	public TileMemoryCache maxzoom(int zoom)
	{
		this.maxzoom = zoom;
		// Replacing the array discards every cached level.
		inMemoryCache = new SparseMatrix[maxzoom + 1];
		return this;
	}

	public int getMaxProtectedTilesPerZoom() {
		return maxProtectedTilesPerZoom;
	}
	public synchronized TileMemoryCache setMaxProtectedTilesPerZoom(int maxProtectedTilesPerZoom) {
		this.maxProtectedTilesPerZoom = Math.max(1, maxProtectedTilesPerZoom);
		rebalanceProtectedTileLimits();
		return this;
	}

	public int getMaxProtectedTilesTotal() {
		return maxProtectedTilesTotal;
	}
	public synchronized TileMemoryCache setMaxProtectedTilesTotal(int maxProtectedTilesTotal) {
		this.maxProtectedTilesTotal = Math.max(1, maxProtectedTilesTotal);
		rebalanceProtectedTileLimits();
		return this;
	}
	

	
	public synchronized Optional<BufferedImageWrapper> tile(int x, int y, int z)
	{
		// Out-of-range coordinates, and levels that were never stored, return empty rather than
		// throwing, unlike the store overload.
		if (z > maxzoom || z < 1 || x < 0 || y < 0) 
		{
			return Optional.empty();
		}
		
		if (inMemoryCache[z] == null)
		{
			return Optional.empty();
		}

		return Optional.ofNullable(inMemoryCache[z].get(x, y));
	}
	
	public synchronized void tile(int x, int y, int z, BufferedImageWrapper tileimage)
	{
		if (z > maxzoom || z < 1 || x < 0 || y < 0)
			throw new IllegalArgumentException("Tile cache out of bounds: " + x + "," + y + "," + z);
		
		if (inMemoryCache[z] == null)
		{
			// Zoom z covers 2^z tiles per side, for example 8 by 8 at zoom 3.
			int s = (int) Math.pow(2, z);
			inMemoryCache[z] = new SparseMatrix<BufferedImageWrapper>(s, s, protectedTilesPerZoomLimit());
			// A new active level lowers each level's share of the total limit.
			rebalanceProtectedTileLimits();
		}

		inMemoryCache[z].put(x,  y, tileimage);
	}

	public synchronized void clear()
	{
		inMemoryCache = new SparseMatrix[maxzoom + 1];
	}

	public synchronized int getActiveZoomCount()
	{
		return activeZoomCount();
	}

	public synchronized int getProtectedTileCount()
	{
		return protectedTileCount();
	}

	public synchronized int getApproximateEntryCount()
	{
		return approximateEntryCount();
	}

	public static long approximateBytesForTiles(int tileCount)
	{
		// The count is widened to long before multiplying: 10,000 tiles give 2,621,440,000 bytes,
		// which is beyond int range. Negative counts give 0.
		return (long) Math.max(0, tileCount) * APPROXIMATE_DECODED_TILE_BYTES;
	}

	private synchronized void memoryAdjustment(MemoryManager.MemorySituation situation)
	{
		switch (situation)
		{
		case CAUTION:
			purgeProtectedTiles(situation, 0.25);
			break;
		case CRITICAL:
			purgeProtectedTiles(situation, 0.5);
			break;
		case EMERGENCY:
		{
			// The counts are taken before clear, which discards the levels; every protected tile
			// is reported as evicted.
			int protectedBefore = protectedTileCount();
			int entryCountBefore = approximateEntryCount();
			int activeZoomsBefore = activeZoomCount();
			clear();
			log.log(Level.SEVERE, () -> "TileMemoryCache EMERGENCY clear: activeZooms=%d, approximateEntriesBefore=%d, protectedTilesBefore=%d, protectedTilesEvicted=%d."
					.formatted(activeZoomsBefore, entryCountBefore, protectedBefore, protectedBefore));
			break;
		}
		default:
			break;
		}
		
		
	}

	private synchronized void purgeProtectedTiles(MemoryManager.MemorySituation situation, double fractionToPurge)
	{
		int protectedBefore = protectedTileCount();
		int entryCountBefore = approximateEntryCount();
		int activeZoomsBefore = activeZoomCount();
		int purged = 0;

		for (int z = 1; z <= maxzoom; z++)
		{
			if (inMemoryCache[z] != null)
				purged += inMemoryCache[z].purgeProtectedItems(fractionToPurge);
		}

		int protectedAfter = protectedTileCount();
		// The log lambda needs an effectively final copy.
		int purgedCount = purged;
		log.log(Level.WARNING, () -> "TileMemoryCache memory purge for %s: activeZooms=%d, approximateEntries=%d, protectedTilesBefore=%d, protectedTilesEvicted=%d, protectedTilesAfter=%d."
				.formatted(situation, activeZoomsBefore, entryCountBefore, protectedBefore, purgedCount, protectedAfter));
	}

	private int activeZoomCount()
	{
		int activeZooms = 0;
		for (int z = 1; z <= maxzoom; z++)
		{
			if (inMemoryCache[z] != null)
				activeZooms++;
		}
		return activeZooms;
	}

	private int protectedTileCount()
	{
		int count = 0;
		for (int z = 1; z <= maxzoom; z++)
		{
			if (inMemoryCache[z] != null)
				count += inMemoryCache[z].protectedItemCount();
		}
		return count;
	}

	private int approximateEntryCount()
	{
		int count = 0;
		for (int z = 1; z <= maxzoom; z++)
		{
			if (inMemoryCache[z] != null)
				count += inMemoryCache[z].approximateEntryCount();
		}
		return count;
	}

	private synchronized void rebalanceProtectedTileLimits()
	{
		int activeZooms = 0;
		for (int z = 1; z <= maxzoom; z++)
		{
			if (inMemoryCache[z] != null)
				activeZooms++;
		}

		if (activeZooms == 0)
			return;

		int perZoomLimit = protectedTilesPerZoomLimit();
		int totalLimit = Math.max(1, maxProtectedTilesTotal);
		// Each active level gets an equal share of the total, capped by the per-zoom limit and
		// never below 1. With 8000 total and 1200 per zoom, 10 active levels get min(1200, 800) =
		// 800 each, while 3 active levels get 1200 each.
		int balancedLimit = Math.max(1, Math.min(perZoomLimit, totalLimit / activeZooms));

		for (int z = 1; z <= maxzoom; z++)
		{
			if (inMemoryCache[z] != null)
				inMemoryCache[z].itemsToProtect(balancedLimit);
		}
	}

	private int protectedTilesPerZoomLimit()
	{
		return Math.max(1, maxProtectedTilesPerZoom);
	}

}
