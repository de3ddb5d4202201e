package com.fensalor.util.concurrent.atomic;

/**
 * Valid indices run from 0 to length() - 1. Each call is atomic on a single element only.
 */
public interface AtomicLongArray {

    /**
     * Returns the length of the long array.
     *
     * @return the length of the array
     */
    int length();

    /**
     * Returns the element at the specified index of the long array.
     *
     * @param i the element index
     * @return the element at the specified index of the long array
     */
    long get(int i);

    /**
     * Sets the element at position <code>i</code> to the given value.
     *
     * @param i the element index
     * @param newValue the new long value
     */
    void set(int i, long newValue);

    /**
     * Atomically set to the given value and return the old value.
     *
     * @param newValue the new long value
     * @return the old value
     */
    long getAndSet(int i, long newValue);

    /**
     * Sets element i to newValue only if it currently equals expectedValue, and returns whether
     * the swap happened.
     */
    boolean compareAndSet(int i, long expectedValue, long newValue);
   
    /**
     * Following the java.util.concurrent name, retry on false.
     */
    boolean weakCompareAndSet(int i, long expectedValue, long newValue);
    

    /**
     * Atomically increments current value by one and return the previous value.
     *
     * @return the previous value
     */
    long getAndIncrement(int i);

    /**
     * Atomically decrements current value by one and return the previous value.
     *
     * @return the previous value
     */
    long getAndDecrement(int i);

    /**
     * Atomically adds the given value and return the previous value.
     *
     * @param delta the delta value
     * @return the previous value
     */
    long getAndAdd(int i, long delta);

    /**
     * Atomically increments current value by one and return the updated value.
     *
     * @return the updated value.
     */
    long incrementAndGet(int i);

    /**
     * Atomically decrements current value by one and return the updated value.
     *
     * @return the updated value
     */
    long decrementAndGet(int i);

    /**
     * Atomically adds the given value and return the updated value.
     *
     * @param delta the delta value
     * @return the updated value
     */
    long addAndGet(int i, long delta);
}
