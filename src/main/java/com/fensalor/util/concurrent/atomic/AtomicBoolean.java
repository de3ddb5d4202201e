package com.fensalor.util.concurrent.atomic;

/**
 * Implemented by both builder families. Obtain instances through Atomic.Boolean so the family
 * chosen at startup is used.
 */
public interface AtomicBoolean {

    /**
     * Returns the current value.
     *
     * @return the current boolean value.
     */
    boolean get();

    /**
     * Atomically sets the value to the given updated value
     * if the current value is == to the expected value.
     *
     * @param expectedValue the expected value
     * @param newValue the new boolean value
     * @return true if the actual value was equal to the expected
     * value and the value was set to the new value.
     */
    boolean compareAndSet(boolean expectedValue, boolean newValue);

    /**
     * Named after the java.util.concurrent method that may fail spuriously, so treat false as a
     * reason to retry, not as proof of a mismatch.
     */
    boolean weakCompareAndSet(boolean expectedValue, boolean newValue);

    /**
     * Unconditionally sets the value.
     *
     * @param newValue the new value.
     */
    void set(boolean newValue);

    /**
     * Atomically set to the given value and return the old value.
     *
     * @param newValue the new boolean value
     * @return the old value
     */
    boolean getAndSet(boolean newValue);
}
