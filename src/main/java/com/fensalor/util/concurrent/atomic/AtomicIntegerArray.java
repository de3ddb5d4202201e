package com.fensalor.util.concurrent.atomic;

/**
 * Valid indices run from 0 to length() - 1. Atomicity covers one element per call, and no method
 * updates two elements together, so a multi-element invariant needs outside coordination.
 */
public interface AtomicIntegerArray {

    /**
     * Returns the length of the integer array.
     *
     * @return the length of the array
     */
    int length();

    /**
     * Returns the element at the specified index of the integer array.
     *
     * @param i the element index.
     * @return the element at the specified index of the integer array.
     */
    int get(int i);

    /**
     * Sets the element at position <code>i</code> to the given value.
     *
     * @param i the element index
     * @param newValue the new int value
     */
    void set(int i, int newValue);

    /**
     * Atomically set to the given value and return the old value.
     *
     * @param newValue the new int value
     * @return the old value
     */
    int getAndSet(int i, int newValue);

    /**
     * Atomically sets the element at position <code>i</code> to the given
     * updated value if the current value in i-th is == to the expected value.
     *
     * @param i the element index
     * @param expectedValue the expected value
     * @param newValue the new int value
     * @return true if the current value of the i-th element was equal to the
     * expected value and the value was set to the new value.
     */
    boolean compareAndSet(int i, int expectedValue, int newValue);

    /**
     * Same arguments as compareAndSet for element i. Following the java.util.concurrent name, a
     * false result should be retried rather than read as a different value.
     */
    boolean weakCompareAndSet(int i, int expectedValue, int newValue);

    /**
     * Atomically increments the current value by one and return the old value.
     *
     * @return the previous value
     */
    int getAndIncrement(int i);

    /**
     * Atomically decrements current value by one and return the previous value.
     *
     * @return the previous value
     */
    int getAndDecrement(int i);

    /**
     * Atomically adds the given value and return the previous value.
     *
     * @param delta the delta value
     * @return the previous value
     */
    int getAndAdd(int i, int delta);

    /**
     * Atomically increments current value by one and return the updated value.
     *
     * @return the updated value
     */
    int incrementAndGet(int i);

    /**
     * Atomically decrements current value by one and return the updated value.
     *
     * @return the updated value
     */
    int decrementAndGet(int i);

    /**
     * Atomically adds the given value and return the updated value.
     *
     * @param delta the delta value
     * @return the updated value
     */
    int addAndGet(int i, int delta);
}
