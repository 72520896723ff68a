/*
 * Caches prepared 3D objects under a key made of the source identifier and the requested result
 * type, evicting least-recently-used entries once a count or approximate byte limit is exceeded.
 * getOrPrepare makes sure each key is prepared by only one caller at a time: the first caller runs
 * the supplier and later callers for the same key wait on the shared future in inFlight. A
 * generation counter, bumped by clear and by memory purges, stops values whose preparation started
 * before a purge from being stored. The shared instance also evicts a fraction of its entries when
 * MemoryManager reports memory pressure. All map and counter state is guarded by the instance
 * lock.
 */
package org.cymetix.manager.display.render3d;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cymetix.kernal.util.MemoryManager;
import org.cymetix.manager.display.render2d.DisplayCachePolicy;

/**
 * Bounded in-memory cache for expensive, render-ready 3D data.
 *
 * <p>The cache stores JVM-local values, usually {@link PreparedMesh} instances. Keys can be any
 * immutable source identifier and are further separated by the requested result type.</p>
 */
public final class Prepared3DObjectCache
{
    private static final Logger log = Logger.getLogger(Prepared3DObjectCache.class.getName());

    /** Default maximum number of prepared objects. */
    public static final int DEFAULT_MAX_PREPARED_OBJECTS = 5000;

    /** Default maximum memory used by prepared objects (256 MB). */
    public static final long DEFAULT_MAX_PREPARED_BYTES = 256L * 1024L * 1024L;

    /**
     * The only instance that registers for memory events; instances made with the package-private
     * constructor do not.
     */
    private static final Prepared3DObjectCache shared = new Prepared3DObjectCache(true);

    /**
     * Access order (third argument true) makes iteration start at the least recently used entry,
     * so trimming and purging from the iterator head evicts oldest-used entries first. Because of
     * access order, even get reorders the map, which is why every read is done under the lock.
     */
    private final LinkedHashMap<CacheKey, CacheEntry> entries = new LinkedHashMap<>(128, 0.75f, true);
    /**
     * Futures for keys whose preparation is running, so concurrent callers for the same key share
     * one preparation instead of each running the supplier.
     */
    private final Map<CacheKey, CompletableFuture<Prepared3DObject>> inFlight = new HashMap<>();
    private int maxPreparedObjects =
            DisplayCachePolicy.scaledLimit(DisplayCachePolicy.Cache.PREPARED_3D_OBJECTS, DEFAULT_MAX_PREPARED_OBJECTS);
    private long maxPreparedBytes =
            DisplayCachePolicy.scaledLongLimit(DisplayCachePolicy.Cache.PREPARED_3D_OBJECTS, DEFAULT_MAX_PREPARED_BYTES);
    /**
     * Running sum of the cached entries' byte estimates, adjusted on every insert, replacement and
     * eviction.
     */
    private long approximateBytes;
    /**
     * Incremented by clear and by each purging memory event; a preparation remembers the value it
     * started under and only caches its result if the value is unchanged.
     */
    private long generation;

    /**
     * Shared cache instance that also reacts to memory events.
     *
     * @return shared prepared 3D data cache
     */
    public static Prepared3DObjectCache shared()
    {
        return shared;
    }

    Prepared3DObjectCache()
    {
        this(false);
    }

    private Prepared3DObjectCache(boolean listenForMemoryEvents)
    {
        if (listenForMemoryEvents) MemoryManager.addListener(this::memoryAdjustment);
    }

    /**
     * Returns cached prepared data for a source key, creating and caching it when needed.
     *
     * @param key immutable source identifier
     * @param resultType type expected when reading from the cache
     * @param preparation loader used when the value is not cached
     * @param <T> prepared object type
     * @return cached or newly prepared object
     */
    public <T extends Prepared3DObject> T getOrPrepare(Object key, Class<T> resultType, Supplier<T> preparation)
    {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(resultType, "resultType");
        Objects.requireNonNull(preparation, "preparation");

        CacheKey cacheKey = new CacheKey(key, resultType);
        boolean preparesValue = false;
        long preparationGeneration = 0L;
        CompletableFuture<Prepared3DObject> pending;
        synchronized (this)
        {
            CacheEntry cached = entries.get(cacheKey);
            if (cached != null)
            {
                // A cache hit returns at once and, through the access-ordered get, marks the entry
                // as most recently used.
                return resultType.cast(cached.value());
            }

            pending = inFlight.get(cacheKey);
            if (pending == null)
            {
                // The first caller for a key registers the future while still holding the lock, so
                // a second caller arriving before preparation finishes finds it and waits instead
                // of preparing again.
                pending = new CompletableFuture<>();
                inFlight.put(cacheKey, pending);
                preparesValue = true;
                preparationGeneration = generation;
            }
        }

        if (!preparesValue)
        {
            // Waiters receive the preparer's value or failure even when that value was not cached
            // because of a generation change.
            return awaitPreparedValue(pending, resultType);
        }

        try
        {
            // The supplier runs outside the lock, so slow preparations do not block hits or other
            // keys; a null result is treated as a failure.
            T prepared = Objects.requireNonNull(preparation.get(), "preparation result");
            synchronized (this)
            {
                // Values prepared before a clear or memory purge are not cached.
                if (preparationGeneration == generation)
                {
                    cachePreparedValue(cacheKey, prepared);
                }
                // The in-flight entry is removed in both the success and the failure path so the
                // key can be prepared again later.
                inFlight.remove(cacheKey);
            }
            pending.complete(prepared);
            return prepared;
        }
        catch (Throwable failure)
        {
            synchronized (this)
            {
                inFlight.remove(cacheKey);
            }
            pending.completeExceptionally(failure);
            // Waiters get the original failure through the future; this caller gets it unchecked
            // through propagate.
            throw propagate(failure);
        }
    }

    /**
     * @return maximum number of prepared objects retained
     */
    public synchronized int getMaxPreparedObjects()
    {
        return maxPreparedObjects;
    }

    /**
     * @param maxPreparedObjects maximum number of prepared objects to retain
     * @return this cache
     */
    public synchronized Prepared3DObjectCache setMaxPreparedObjects(int maxPreparedObjects)
    {
        // Values below one are raised to one, so zero or negative limits still keep one entry;
        // lowering the limit evicts at once.
        this.maxPreparedObjects = Math.max(1, maxPreparedObjects);
        trimToLimits();
        return this;
    }

    /**
     * @return maximum bytes used by prepared objects
     */
    public synchronized long getMaxPreparedBytes()
    {
        return maxPreparedBytes;
    }

    /**
     * @param maxPreparedBytes maximum bytes used by prepared objects
     * @return this cache
     */
    public synchronized Prepared3DObjectCache setMaxPreparedBytes(long maxPreparedBytes)
    {
        // Like the count limit, clamped to at least one byte and applied immediately.
        this.maxPreparedBytes = Math.max(1L, maxPreparedBytes);
        trimToLimits();
        return this;
    }

    /**
     * <p>Applies the configured cache-size preference to this cache.</p>
     */
    public synchronized void applyCacheSizePreference()
    {
        maxPreparedObjects = DisplayCachePolicy.scaledLimit(
                DisplayCachePolicy.Cache.PREPARED_3D_OBJECTS,
                DEFAULT_MAX_PREPARED_OBJECTS);
        maxPreparedBytes = DisplayCachePolicy.scaledLongLimit(
                DisplayCachePolicy.Cache.PREPARED_3D_OBJECTS,
                DEFAULT_MAX_PREPARED_BYTES);
        trimToLimits();
    }

    /**
     * @return current number of cached prepared objects
     */
    public synchronized int size()
    {
        return entries.size();
    }

    /**
     * @return approximate bytes used by cached prepared objects
     */
    public synchronized long approximateBytes()
    {
        return approximateBytes;
    }

    /**
     * <p>Clears all cached prepared objects.</p>
     */
    public synchronized void clear()
    {
        // Bumping the generation makes preparations already running discard their result instead
        // of refilling the emptied cache.
        generation++;
        entries.clear();
        approximateBytes = 0L;
    }

    private <T extends Prepared3DObject> T awaitPreparedValue(CompletableFuture<Prepared3DObject> pending, Class<T> resultType)
    {
        try
        {
            return resultType.cast(pending.get());
        }
        catch (InterruptedException ex)
        {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored before converting the wait into an unchecked
            // CancellationException.
            throw new CancellationException("Interrupted while awaiting prepared 3D data.");
        }
        catch (ExecutionException ex)
        {
            throw propagate(ex.getCause());
        }
    }

    private void cachePreparedValue(CacheKey key, Prepared3DObject prepared)
    {
        // Negative estimates count as zero, and a single object larger than the whole byte limit
        // is returned to callers but never stored.
        long bytes = Math.max(0L, prepared.approximateBytes());
        if (bytes > maxPreparedBytes) return;

        CacheEntry replaced = entries.put(key, new CacheEntry(prepared, bytes));
        if (replaced != null)
        {
            approximateBytes -= replaced.approximateBytes();
        }
        approximateBytes += bytes;
        // Example: with a 100-byte limit and cached entries of 40 and 40 bytes, adding 30 bytes
        // makes 110, so the least recently used 40-byte entry is dropped, leaving 70.
        trimToLimits();
    }

    private void trimToLimits()
    {
        Iterator<Map.Entry<CacheKey, CacheEntry>> iterator = entries.entrySet().iterator();
        // Stops as soon as both limits hold or the map is empty, evicting from the least recently
        // used end.
        while ((entries.size() > maxPreparedObjects || approximateBytes > maxPreparedBytes) && iterator.hasNext())
        {
            CacheEntry entry = iterator.next().getValue();
            iterator.remove();
            approximateBytes -= entry.approximateBytes();
        }
    }

    /**
     * Package-private so the shared instance's constructor can register it as a MemoryManager
     * listener.
     */
    synchronized void memoryAdjustment(MemoryManager.MemorySituation situation)
    {
        switch (situation)
        {
            case CAUTION -> {
                generation++;
                purgeForMemoryEvent(situation, 0.25d);
            }
            case CRITICAL -> {
                generation++;
                purgeForMemoryEvent(situation, 0.50d);
            }
            case EMERGENCY -> {
                generation++;
                purgeForMemoryEvent(situation, 1.0d);
            }
            default -> {
                // Other memory situations leave the cache intact.
            }
        }
    }

    private void purgeForMemoryEvent(MemoryManager.MemorySituation situation, double fractionToPurge)
    {
        int countBefore = entries.size();
        long bytesBefore = approximateBytes;
        // Example: with 10 entries, CAUTION purges ceil(2.5) = 3, CRITICAL 5 and EMERGENCY all 10;
        // the fraction is clamped to the range 0 to 1.
        int target = (int) Math.ceil(countBefore * Math.min(1.0d, Math.max(0.0d, fractionToPurge)));

        int evicted = 0;
        long bytesEvicted = 0L;
        Iterator<Map.Entry<CacheKey, CacheEntry>> iterator = entries.entrySet().iterator();
        while (evicted < target && iterator.hasNext())
        {
            CacheEntry entry = iterator.next().getValue();
            iterator.remove();
            approximateBytes -= entry.approximateBytes();
            bytesEvicted += entry.approximateBytes();
            evicted++;
        }

        // EMERGENCY purges log as SEVERE, the other two levels as WARNING, with before and after
        // figures for tuning limits.
        Level level = situation == MemoryManager.MemorySituation.EMERGENCY ? Level.SEVERE : Level.WARNING;
        log.log(level,
                "Prepared3DObjectCache memory purge for {0}: maxEntries={1}, maxBytes={2}, entriesBefore={3}, bytesBefore={4}, entriesEvicted={5}, bytesEvicted={6}, entriesAfter={7}, bytesAfter={8}",
                new Object[]{
                        situation,
                        maxPreparedObjects,
                        formatBytes(maxPreparedBytes),
                        countBefore,
                        formatBytes(bytesBefore),
                        evicted,
                        formatBytes(bytesEvicted),
                        entries.size(),
                        formatBytes(approximateBytes)
                });
    }

    /**
     * Returns runtime exceptions unchanged, throws errors directly, and wraps checked exceptions
     * in IllegalStateException, so callers always get an unchecked failure.
     */
    private RuntimeException propagate(Throwable failure)
    {
        if (failure instanceof RuntimeException runtimeException)
        {
            return runtimeException;
        }
        if (failure instanceof Error error)
        {
            throw error;
        }
        return new IllegalStateException("Unable to prepare cached 3D data.", failure);
    }

    private String formatBytes(long bytes)
    {
        // Example: 268435456 bytes formats as "256.00 MB".
        return "%2.2f MB".formatted(bytes / 1024.0d / 1024.0d);
    }

    /**
     * Including the result type keeps the same source key requested as different prepared types in
     * separate entries.
     */
    private record CacheKey(Object source, Class<? extends Prepared3DObject> resultType)
    {
    }

    private record CacheEntry(Prepared3DObject value, long approximateBytes)
    {
    }
}
