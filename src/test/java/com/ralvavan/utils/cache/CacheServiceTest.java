/*
 * Checks that CacheService, built for two entries and a lifetime of 1000, evicts the least
 * recently used entry and drops expired ones.
 */
package com.ralvavan.utils.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheServiceTest {

    @Test
    public void leastRecentlyUsedEntryGoesFirstAndEntriesExpire() {
        CacheService<String, String> cache = new CacheService<>(2, 1000L);
        cache.put("a", "A");
        cache.put("b", "B");
        // Reading a makes b the least recently used, so putting c evicts b.
        cache.get("a");
        cache.put("c", "C");
        assertNull(cache.get("b"));
        assertEquals("A", cache.get("a"));

        // Moves Robolectric's clock one past the lifetime without sleeping.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
        assertNull(cache.get("a"));
        assertNull(cache.get("c"));
    }
}
