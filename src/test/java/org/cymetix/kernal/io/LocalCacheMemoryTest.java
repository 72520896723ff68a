/*
 * Stores a short entry and an oversized one through LocalCache into a MemoryPreferences node and
 * reads both back. The key runs one character past MAX_KEY_LENGTH and the value ten past
 * MAX_VALUE_LENGTH, so putCachedString must get round the Preferences limits. A key never stored
 * returns the default given.
 */
package org.cymetix.kernal.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.prefs.Preferences;

import org.cymetix.kernal.util.MemoryPreferences;
import org.junit.jupiter.api.Test;

/** The in-memory preferences that LocalCache falls back to hold short and long cached strings. */
class LocalCacheMemoryTest {

    @Test
    void cachedStringsLiveInMemoryPreferences() {
        Preferences cache = new MemoryPreferences().node("GeoCoding");
        String longKey = "k".repeat(Preferences.MAX_KEY_LENGTH + 1);
        String longValue = "v".repeat(Preferences.MAX_VALUE_LENGTH + 10);

        LocalCache.putCachedString(cache, "Rome", "41.9,12.5");
        LocalCache.putCachedString(cache, longKey, longValue);

        assertEquals("41.9,12.5", LocalCache.getCachedString(cache, "Rome", null));
        assertEquals(longValue, LocalCache.getCachedString(cache, longKey, null));
        assertEquals("none", LocalCache.getCachedString(cache, "Paris", "none"));
    }
}
