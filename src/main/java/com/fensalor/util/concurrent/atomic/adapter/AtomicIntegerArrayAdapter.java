/*
 * Holds a fixed-length array of ints whose elements threads update atomically by passing each call
 * to a JDK AtomicIntegerArray. Each operation touches one index only, so no call updates two
 * elements together.
 */
package com.fensalor.util.concurrent.atomic.adapter;

import com.fensalor.util.concurrent.atomic.AtomicIntegerArray;

import java.io.Serializable;

/**
 * AtomicIntegerArray over java.util.concurrent.atomic.AtomicIntegerArray.
 */
public class AtomicIntegerArrayAdapter implements AtomicIntegerArray, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The length is fixed at construction; each index i must lie in 0..length()-1, or the JDK
     * class throws IndexOutOfBoundsException.
     */
    private final java.util.concurrent.atomic.AtomicIntegerArray value;

    /**
     * Every element starts at 0; a negative length throws NegativeArraySizeException.
     */
    public AtomicIntegerArrayAdapter(int length) {
        value = new java.util.concurrent.atomic.AtomicIntegerArray(length);
    }

    /**
     * The JDK array copies the elements of array, so later writes to the caller's array are not
     * seen here; a null array throws NullPointerException.
     */
    public AtomicIntegerArrayAdapter(int[] array) {
        value = new java.util.concurrent.atomic.AtomicIntegerArray(array);
    }

    public int length() {
        return value.length();
    }

    public int get(int i) {
        return value.get(i);
    }

    public void set(int i, int newValue) {
        value.set(i, newValue);
    }

    public int getAndSet(int i, int newValue) {
        return value.getAndSet(i, newValue);
    }

    public boolean compareAndSet(int i, int expectedValue, int newValue) {
        return value.compareAndSet(i, expectedValue, newValue);
    }

    public boolean weakCompareAndSet(int i, int expectedValue, int newValue) {
        return value.weakCompareAndSet(i, expectedValue, newValue);
    }

    public int getAndIncrement(int i) {
        return value.getAndIncrement(i);
    }

    public int getAndDecrement(int i) {
        return value.getAndDecrement(i);
    }

    /**
     * Adds delta to element i and returns the old value: with element 2 at 10, getAndAdd(2, 5)
     * returns 10 and leaves 15, whereas addAndGet(2, 5) would return 15.
     */
    public int getAndAdd(int i, int delta) {
        return value.getAndAdd(i, delta);
    }

    public int incrementAndGet(int i) {
        return value.incrementAndGet(i);
    }

    public int decrementAndGet(int i) {
        return value.decrementAndGet(i);
    }

    public int addAndGet(int i, int delta) {
        return value.addAndGet(i, delta);
    }

    public String toString() {
        return value.toString();
    }
}
