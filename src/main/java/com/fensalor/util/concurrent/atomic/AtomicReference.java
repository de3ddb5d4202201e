package com.fensalor.util.concurrent.atomic;

/**
 * Comparisons use ==, not equals, so an equal but distinct object, such as a separately built
 * String, never matches expect.
 */
public interface AtomicReference<V> {

    /**
     * Returns the current value.
     *
     * @return the current value
     */
    V get();

    /**
     * Unconditionally sets the value.
     *
     * @param newValue the new value
     */
    void set(V newValue);

    /**
     * Atomically set the value to the given updated value
     * if the current value is == expected value.
     *
     * @param expect the expected value
     * @param update the new value
     * @return true if the actual is equal to the expected value and the value was
     * set to the new value
     */
    boolean compareAndSet(V expect, V update);

    /**
     * Following the java.util.concurrent name, retry on false.
     */
    boolean weakCompareAndSet(V expect, V update);

    /**
     * Atomically set to the given value and return the old value.
     *
     * @param newValue the new value
     * @return the old value
     */
    V getAndSet(V newValue);
}
