/*
 * Wraps a HashMap keyed by boxed ints, with every access synchronized on the table; get returns
 * null for an absent key.
 */
package com.fensalor.util;

import java.util.HashMap;

/**
 * A synchronized table keyed by int.
 */
public class IntHashtable<V> {

    private final HashMap<Integer, V> map = new HashMap<Integer, V>();

    public static <V> IntHashtable<V> make() {
        return new IntHashtable<V>();
    }

    public synchronized V get(int key) {
        return map.get(key);
    }

    public synchronized V put(int key, V value) {
        return map.put(key, value);
    }

    public synchronized V remove(int key) {
        return map.remove(key);
    }
}
