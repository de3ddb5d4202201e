/*
 * Gives an object reference that threads swap atomically by passing each call to a JDK
 * AtomicReference.
 */
package com.fensalor.util.concurrent.atomic.adapter;

import com.fensalor.util.concurrent.atomic.AtomicReference;

import java.io.Serializable;

/**
 * AtomicReference over java.util.concurrent.atomic.AtomicReference.
 */
public class AtomicReferenceAdapter<V> implements AtomicReference<V>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Sole state, set once; the no-argument constructor leaves the reference null.
     */
    private final java.util.concurrent.atomic.AtomicReference<V> value;

    public AtomicReferenceAdapter() {
        value = new java.util.concurrent.atomic.AtomicReference<V>();
    }

    public AtomicReferenceAdapter(V initialValue) {
        value = new java.util.concurrent.atomic.AtomicReference<V>(initialValue);
    }

    public V get() {
        return value.get();
    }

    public void set(V newValue) {
        value.set(newValue);
    }

    /**
     * Compares by identity, so passing an equal but distinct object as expect makes the call fail
     * and leaves the value unchanged.
     */
    public boolean compareAndSet(V expect, V update) {
        return value.compareAndSet(expect, update);
    }

    public boolean weakCompareAndSet(V expect, V update) {
        return value.weakCompareAndSet(expect, update);
    }

    public V getAndSet(V newValue) {
        return value.getAndSet(newValue);
    }

    public String toString() {
        return value.toString();
    }
}
