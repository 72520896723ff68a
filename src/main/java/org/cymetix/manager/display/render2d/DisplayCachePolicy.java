/*
 * Keeps one size choice per in-memory rendering cache in user preferences and turns it into
 * concrete limits by scaling each caller's default. Choices are stored by enum constant name under
 * each cache's key. Any missing, unreadable or null input falls back to DEFAULT, whose scale of
 * 1.0 leaves defaults unchanged.
 */
package org.cymetix.manager.display.render2d;

import java.util.prefs.Preferences;

import org.cymetix.kernal.io.IOUtilities;

/**
 * Preference-backed cache policy for in-memory rendering caches.
 */
public final class DisplayCachePolicy {
    private static final Preferences prefs = IOUtilities.getPreferences(DisplayCachePolicy.class);

    private DisplayCachePolicy() {}

    public enum Cache {
        TWO_D_MAP_TILES("2DMapTiles"),
        THREE_D_MAP_TILES("3DMapTiles"),
        GLTF_MODELS("GLTFModels"),
        PREPARED_3D_OBJECTS("Prepared3DObjects");

        private final String preferenceKey;

        Cache(String preferenceKey) {
            this.preferenceKey = preferenceKey;
        }
    }

    public enum CacheSize {
        DEFAULT("Default size", 1.0d),
        SMALLER("Smaller size", 0.5d),
        MUCH_SMALLER("Much smaller size", 0.25d),
        LARGER("Larger size", 2.0d);

        private final String label;
        private final double scale;

        CacheSize(String label, double scale) {
            this.label = label;
            this.scale = scale;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** @return the stored size for the cache, or DEFAULT when none or unreadable. */
    public static CacheSize cacheSize(Cache cache) {
        if (cache == null)
            return CacheSize.DEFAULT;

        try {
            // valueOf needs the constant name, not the label that toString returns; an unknown
            // stored string throws and falls back to DEFAULT.
            return CacheSize.valueOf(prefs.get(cache.preferenceKey, CacheSize.DEFAULT.name()));
        } catch (Exception e) {
            return CacheSize.DEFAULT;
        }
    }

    public static void cacheSize(Cache cache, CacheSize size) {
        if (cache == null || size == null)
            return;

        try {
            prefs.put(cache.preferenceKey, size.name());
        } catch (Exception e) {
            // failing to store the preference is ignored
        }
    }

    public static int scaledLimit(Cache cache, int defaultLimit) {
        CacheSize size = cacheSize(cache);
        // Rounded and kept at least 1: a default of 100 with SMALLER gives 50, while a default of
        // 1 with MUCH_SMALLER gives round(0.25) = 0, which is raised to 1.
        return Math.max(1, (int)Math.round(defaultLimit * size.scale));
    }

    public static long scaledLongLimit(Cache cache, long defaultLimit) {
        CacheSize size = cacheSize(cache);
        // Same rule without the int cast, so large defaults are not narrowed.
        return Math.max(1L, Math.round(defaultLimit * size.scale));
    }

    public static void applyTileMemoryCacheSize(TileMemoryCache cache, Cache policyCache) {
        if (cache == null)
            return;

        // A null policy cache reads as DEFAULT, so both limits keep TileMemoryCache's defaults.
        cache.setMaxProtectedTilesPerZoom(scaledLimit(policyCache, TileMemoryCache.DEFAULT_MAX_PROTECTED_TILES_PER_ZOOM));
        cache.setMaxProtectedTilesTotal(scaledLimit(policyCache, TileMemoryCache.DEFAULT_MAX_PROTECTED_TILES_TOTAL));
    }
}
