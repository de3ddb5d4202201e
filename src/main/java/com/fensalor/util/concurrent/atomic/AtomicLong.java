package com.fensalor.util.concurrent.atomic;

/**
 * Obtain instances through Atomic.Long. As with the int version, combining get and set is not
 * atomic; use compareAndSet or the add methods instead.
 */
public interface AtomicLong {

    /**
     * Returns the current value.
     *
     * @return the current long value.
     */
    long get();

    /**
     * Unconditionally sets the value.
     *
     * @param newValue the new value.
     */
    void set(long newValue);

    /**
     * Atomically set to the given value and return the old value.
     *
     * @param newValue the new long value
     * @return the old value
     */
    long getAndSet(long newValue);

    /**
     * Atomically sets the value to a given updated value if the current value
     * is == to the expected value.
     *
     * @param expectedValue the expected value
     * @param newValue the new long value
     * @return true if the actual value was equal of the expected value and the
     * value was set to the new value.
     */
    boolean compareAndSet(long expectedValue, long newValue);

    /**
     * Following the java.util.concurrent name, retry on false rather than treating it as a
     * mismatch.
     */
    boolean weakCompareAndSet(long expectedValue, long newValue);

    /**
     * Atomically increments current value by one and return the previous value.
     *
     * @return the previous value
     */
    long getAndIncrement();

    /**
     * Atomically decrements current value by one and return the previous value.
     *
     * @return the previous value
     */
    long getAndDecrement();

    /**
     * Atomically adds the given value and return the previous value.
     *
     * @param delta the delta value
     * @return the previous value
     */
    long getAndAdd(long delta);

    /**
     * Atomically increments current value by one and return the updated value.
     *
     * @return the updated value.
     */
    long incrementAndGet();

    /**
     * Atomically decrements current value by one and return the updated value.
     *
     * @return the updated value
     */
    long decrementAndGet();

    /**
     * Atomically adds the given value and return the updated value.
     *
     * @param delta the delta value
     * @return the updated value
     */
    long addAndGet(long delta);

    /**
     * An int cannot represent every long. 4294967296 (2^32), for example, is outside the int
     * range.
     */
    int intValue();

    long longValue();

    /**
     * A float is exact only up to 2^24 in magnitude, so large longs come back rounded.
     */
    float floatValue();

    /**
     * A double is exact only up to 2^53 in magnitude. 9007199254740993 (2^53 + 1), for example,
     * has no exact double.
     */
    double doubleValue();
}
