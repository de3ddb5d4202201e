/*
 * Gives a boolean that threads read and update atomically by passing every call to one JDK
 * AtomicBoolean, so atomicity and memory visibility are exactly those of the JDK class.
 */
package com.fensalor.util.concurrent.atomic.adapter;

import com.fensalor.util.concurrent.atomic.AtomicBoolean;

import java.io.Serializable;

/**
 * AtomicBoolean over java.util.concurrent.atomic.AtomicBoolean.
 */
public class AtomicBooleanAdapter implements AtomicBoolean, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * All state lives here; it is final and set once by a constructor, so every method works on
     * the same JDK instance, and the no-argument constructor starts it at false.
     */
    private final java.util.concurrent.atomic.AtomicBoolean value;

    public AtomicBooleanAdapter() {
        value = new java.util.concurrent.atomic.AtomicBoolean();
    }

    public AtomicBooleanAdapter(boolean initialValue) {
        value = new java.util.concurrent.atomic.AtomicBoolean(initialValue);
    }

    public boolean get() {
        return value.get();
    }

    public boolean compareAndSet(boolean expectedValue, boolean newValue) {
        return value.compareAndSet(expectedValue, newValue);
    }

    /**
     * May return false even when the value equals expectedValue, so callers retry it in a loop
     * instead of reading false as a mismatch.
     */
    public boolean weakCompareAndSet(boolean expectedValue, boolean newValue) {
        return value.weakCompareAndSet(expectedValue, newValue);
    }

    public void set(boolean newValue) {
        value.set(newValue);
    }

    public boolean getAndSet(boolean newValue) {
        return value.getAndSet(newValue);
    }

    public String toString() {
        return value.toString();
    }
}
