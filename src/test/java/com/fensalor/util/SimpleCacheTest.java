/*
 * With capacity 2, reading the null key after putting a makes null the most recent entry, so
 * putting b is expected to evict a rather than the null entry.
 */
package com.fensalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SimpleCacheTest {

    @Test
    public void takesNullKeyAndDropsLeastRecentlyUsed() {
        SimpleCache<String, Integer> cache = SimpleCache.make(2);
        cache.put(null, 0);
        cache.put("a", 1);
        assertEquals(Integer.valueOf(0), cache.get(null));
        cache.put("b", 2);
        assertNull(cache.get("a"));
        assertEquals(Integer.valueOf(0), cache.get(null));
    }
}
