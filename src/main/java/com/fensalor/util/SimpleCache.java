package com.fensalor.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe cache of at most a given number of entries, dropping the
 * least recently used one when full. A null key is allowed.
 */
public class SimpleCache<K, V> {

    private final LinkedHashMap<K, V> map;

    private SimpleCache(final int max) {
        map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > max;
            }
        };
    }

    public static <K, V> SimpleCache<K, V> make(int max) {
        return new SimpleCache<K, V>(max);
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    public synchronized void clear() {
        map.clear();
    }
}
