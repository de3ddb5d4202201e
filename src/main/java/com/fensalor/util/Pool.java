package com.fensalor.util;

/**
 * A bounded, thread-safe pool of free objects. get returns null when the
 * pool is empty; put returns false when the pool is full, and the caller
 * then drops the object.
 */
public class Pool<T> {

    private final Object[] items;
    private int count;

    public Pool(int capacity) {
        items = new Object[capacity];
    }

    @SuppressWarnings("unchecked")
    public synchronized T get() {
        if (count == 0) {
            return null;
        }
        T item = (T) items[--count];
        items[count] = null;
        return item;
    }

    public synchronized boolean put(T item) {
        if (count == items.length) {
            return false;
        }
        items[count++] = item;
        return true;
    }
}
