/*
 * Holds a fixed-length array of references whose slots threads update atomically, one slot per
 * call, by passing each call to a JDK AtomicReferenceArray.
 */
package com.fensalor.util.concurrent.atomic.adapter;

import com.fensalor.util.concurrent.atomic.AtomicReferenceArray;

import java.io.Serializable;

/**
 * AtomicReferenceArray over java.util.concurrent.atomic.AtomicReferenceArray.
 */
public class AtomicReferenceArrayAdapter<E> implements AtomicReferenceArray<E>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Length is fixed; each index must lie in 0..length()-1.
     */
    private final java.util.concurrent.atomic.AtomicReferenceArray<E> value;

    /**
     * Every slot starts null.
     */
    public AtomicReferenceArrayAdapter(int length) {
        value = new java.util.concurrent.atomic.AtomicReferenceArray<E>(length);
    }

    /**
     * The JDK array copies the given elements, so the caller's array and this one change
     * independently afterwards.
     */
    public AtomicReferenceArrayAdapter(E[] array) {
        value = new java.util.concurrent.atomic.AtomicReferenceArray<E>(array);
    }

    public int length() {
        return value.length();
    }

    public E get(int i) {
        return value.get(i);
    }

    public void set(int i, E newValue) {
        value.set(i, newValue);
    }

    public E getAndSet(int i, E newValue) {
        return value.getAndSet(i, newValue);
    }

    /**
     * Slot i is compared by identity (==) with expectedValue, not with equals.
     */
    public boolean compareAndSet(int i, E expectedValue, E newValue) {
        return value.compareAndSet(i, expectedValue, newValue);
    }

    public boolean weakCompareAndSet(int i, E expectedValue, E newValue) {
        return value.weakCompareAndSet(i, expectedValue, newValue);
    }

    public String toString() {
        return value.toString();
    }
}
