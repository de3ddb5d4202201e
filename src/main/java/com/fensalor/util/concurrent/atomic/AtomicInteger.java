package com.fensalor.util.concurrent.atomic;

/**
 * Obtain instances through Atomic.Integer. Each method is atomic on its own; a get followed by a
 * set is two steps, and another thread can act between them.
 */
public interface AtomicInteger {

    /**
     * Returns the current value.
     *
     * @return the current integer value.
     */
    int get();

    /**
     * Unconditionally sets the value.
     *
     * @param newValue the new value.
     */
    void set(int newValue);

    /**
     * Atomically set to the given value and return the old value.
     *
     * @param newValue the new int value
     * @return the old value
     */
    int getAndSet(int newValue);

    /**
     * Atomically sets the value to a given updated value if the current value
     * is == to the expected value.
     *
     * @param expectedValue the expected value
     * @param newValue the new int value
     * @return true if the actual value was equal to the expected value and the
     * value was set to the new value.
     */
    boolean compareAndSet(int expectedValue, int newValue);

    /**
     * Same arguments as compareAndSet. Following the java.util.concurrent name, a false result
     * should be retried in a loop.
     */
    boolean weakCompareAndSet(int expectedValue, int newValue);

    /**
     * Atomically increments current value by one and return the previous value.
     *
     * @return the previous value
     */
    int getAndIncrement();

    /**
     * Atomically decrements current value by one and return the previous value.
     *
     * @return the previous value
     */
    int getAndDecrement();

    /**
     * Atomically adds the given value and return the previous value.
     *
     * @param delta the delta value.
     * @return the previous value.
     */
    int getAndAdd(int delta);

    /**
     * Atomically increments current value by one and return the updated value.
     *
     * @return the updated value
     */
    int incrementAndGet();

    /**
     * Atomically decrements current value by one and return the updated value.
     *
     * @return the updated value
     */
    int decrementAndGet();

    /**
     * Atomically adds the given value and return the updated value.
     *
     * @param delta the delta value
     * @return the updated value
     */
    int addAndGet(int delta);

    /**
     * The Number-style views read the current value once.
     */
    int intValue();

    long longValue();

    /**
     * A float holds every int exactly only up to 2^24 in magnitude. 16777217, for example, has no
     * exact float.
     */
    float floatValue();

    double doubleValue();
}
