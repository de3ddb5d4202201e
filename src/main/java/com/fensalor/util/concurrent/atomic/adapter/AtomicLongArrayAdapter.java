/*
 * Holds a fixed-length array of longs whose elements threads update atomically by passing each
 * call to a JDK AtomicLongArray. Each call acts on a single index.
 */
package com.fensalor.util.concurrent.atomic.adapter;

import com.fensalor.util.concurrent.atomic.AtomicLongArray;

import java.io.Serializable;

/**
 * AtomicLongArray over java.util.concurrent.atomic.AtomicLongArray.
 */
public class AtomicLongArrayAdapter implements AtomicLongArray, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The length is fixed at construction; each index must lie in 0..length()-1, or the JDK class
     * throws IndexOutOfBoundsException.
     */
    private final java.util.concurrent.atomic.AtomicLongArray value;

    /**
     * Every element starts at 0.
     */
    public AtomicLongArrayAdapter(int length) {
        value = new java.util.concurrent.atomic.AtomicLongArray(length);
    }

    /**
     * The JDK array copies the given elements, so later writes to the caller's array do not reach
     * it; null throws NullPointerException.
     */
    public AtomicLongArrayAdapter(long[] array) {
        value = new java.util.concurrent.atomic.AtomicLongArray(array);
    }

    public int length() {
        return value.length();
    }

    public long get(int i) {
        return value.get(i);
    }

    public void set(int i, long newValue) {
        value.set(i, newValue);
    }

    public long getAndSet(int i, long newValue) {
        return value.getAndSet(i, newValue);
    }

    public boolean compareAndSet(int i, long expectedValue, long newValue) {
        return value.compareAndSet(i, expectedValue, newValue);
    }

    public boolean weakCompareAndSet(int i, long expectedValue, long newValue) {
        return value.weakCompareAndSet(i, expectedValue, newValue);
    }

    public long getAndIncrement(int i) {
        return value.getAndIncrement(i);
    }

    public long getAndDecrement(int i) {
        return value.getAndDecrement(i);
    }

    /**
     * Returns element i before adding: at 100, getAndAdd(i, -1) returns 100 and leaves 99, while
     * decrementAndGet(i) from 100 would return 99.
     */
    public long getAndAdd(int i, long delta) {
        return value.getAndAdd(i, delta);
    }

    public long incrementAndGet(int i) {
        return value.incrementAndGet(i);
    }

    public long decrementAndGet(int i) {
        return value.decrementAndGet(i);
    }

    public long addAndGet(int i, long delta) {
        return value.addAndGet(i, delta);
    }

    public String toString() {
        return value.toString();
    }
}
