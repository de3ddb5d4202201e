/*
 * Gives a long counter that threads update atomically by passing each operation to one JDK
 * AtomicLong. The numeric conversions come from that same object, since the JDK class extends
 * Number.
 */
package com.fensalor.util.concurrent.atomic.adapter;

import com.fensalor.util.concurrent.atomic.AtomicLong;

import java.io.Serializable;

/**
 * AtomicLong over java.util.concurrent.atomic.AtomicLong.
 */
public class AtomicLongAdapter implements AtomicLong, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Sole state, set once; the no-argument constructor starts it at 0.
     */
    private final java.util.concurrent.atomic.AtomicLong value;

    public AtomicLongAdapter() {
        value = new java.util.concurrent.atomic.AtomicLong();
    }

    public AtomicLongAdapter(long initialValue) {
        value = new java.util.concurrent.atomic.AtomicLong(initialValue);
    }

    public long get() {
        return value.get();
    }

    public void set(long newValue) {
        value.set(newValue);
    }

    public long getAndSet(long newValue) {
        return value.getAndSet(newValue);
    }

    public boolean compareAndSet(long expectedValue, long newValue) {
        return value.compareAndSet(expectedValue, newValue);
    }

    public boolean weakCompareAndSet(long expectedValue, long newValue) {
        return value.weakCompareAndSet(expectedValue, newValue);
    }

    public long getAndIncrement() {
        return value.getAndIncrement();
    }

    public long getAndDecrement() {
        return value.getAndDecrement();
    }

    /**
     * Returns the value before adding: from 7, getAndAdd(3) returns 7 and leaves 10, while
     * addAndGet(3) would return 10; past Long.MAX_VALUE the sum wraps to negative.
     */
    public long getAndAdd(long delta) {
        return value.getAndAdd(delta);
    }

    public long incrementAndGet() {
        return value.incrementAndGet();
    }

    public long decrementAndGet() {
        return value.decrementAndGet();
    }

    public long addAndGet(long delta) {
        return value.addAndGet(delta);
    }

    /**
     * Narrows to int by keeping the low 32 bits, so a value of 4294967297 (2^32 + 1) gives 1.
     */
    public int intValue() {
        return value.intValue();
    }

    public long longValue() {
        return value.longValue();
    }

    public float floatValue() {
        return value.floatValue();
    }

    public double doubleValue() {
        return value.doubleValue();
    }

    public String toString() {
        return value.toString();
    }
}
