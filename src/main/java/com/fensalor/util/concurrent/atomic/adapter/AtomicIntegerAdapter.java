/*
 * Gives an int counter that threads update atomically by passing each operation to a single JDK
 * AtomicInteger. The numeric conversions also come from that object, since the JDK class extends
 * Number.
 */
package com.fensalor.util.concurrent.atomic.adapter;

import com.fensalor.util.concurrent.atomic.AtomicInteger;

import java.io.Serializable;

/**
 * AtomicInteger over java.util.concurrent.atomic.AtomicInteger.
 */
public class AtomicIntegerAdapter implements AtomicInteger, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Sole state, fixed at construction; the no-argument constructor starts it at 0.
     */
    private final java.util.concurrent.atomic.AtomicInteger value;

    public AtomicIntegerAdapter() {
        value = new java.util.concurrent.atomic.AtomicInteger();
    }

    public AtomicIntegerAdapter(int initialValue) {
        value = new java.util.concurrent.atomic.AtomicInteger(initialValue);
    }

    public int get() {
        return value.get();
    }

    public void set(int newValue) {
        value.set(newValue);
    }

    public int getAndSet(int newValue) {
        return value.getAndSet(newValue);
    }

    public boolean compareAndSet(int expectedValue, int newValue) {
        return value.compareAndSet(expectedValue, newValue);
    }

    /**
     * Can fail even when the current value equals expectedValue, so it belongs inside a retry
     * loop.
     */
    public boolean weakCompareAndSet(int expectedValue, int newValue) {
        return value.weakCompareAndSet(expectedValue, newValue);
    }

    /**
     * Returns the value before the change, while incrementAndGet returns the value after: from 5,
     * getAndIncrement gives 5 and incrementAndGet gives 6, and both leave 6; at Integer.MAX_VALUE
     * the value wraps to Integer.MIN_VALUE.
     */
    public int getAndIncrement() {
        return value.getAndIncrement();
    }

    public int getAndDecrement() {
        return value.getAndDecrement();
    }

    public int getAndAdd(int delta) {
        return value.getAndAdd(delta);
    }

    public int incrementAndGet() {
        return value.incrementAndGet();
    }

    public int decrementAndGet() {
        return value.decrementAndGet();
    }

    public int addAndGet(int delta) {
        return value.addAndGet(delta);
    }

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
