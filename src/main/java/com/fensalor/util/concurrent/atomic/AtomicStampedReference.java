package com.fensalor.util.concurrent.atomic;

/**
 * The reference and stamp change together through compareAndSet and set. Reading them with
 * getReference and then getStamp takes two reads that another thread can split; use get(int[])
 * with a holder of length at least 1 for a consistent pair. Giving the stamp a new value on every
 * update lets a compare detect that the reference changed and changed back.
 */
public interface AtomicStampedReference<V> {
    /**
     * Returns the current value of the reference.
     *
     * @return the current value of the reference
     */
    V getReference();

    /**
     * Returns the current value of the stamp.
     *
     * @return the current value of the stamp.
     */
    int getStamp();

    /**
     * Returns the current value of the reference and the stamp.
     *
     * @param stampHolder an array of size of at least one. On return, stampHolder[0] will hold the value
     * of the stamp.
     * @return the current value of the reference.
     */
    V get(int[] stampHolder);

    /**
     * Atomically sets the value to the given updated value and the stamp to the given updated value if the
     * current value is <code>==</code> to the expected value.
     *
     * @param expectedReference the expected value.
     * @param newReference the new value.
     * @param expectedStamp the expected value.
     * @param newStamp the new stamp value.
     * @return true if successful.
     */
    boolean weakCompareAndSet(V expectedReference, V newReference, int expectedStamp, int newStamp);

    /**
     * Atomically sets the value to the given updated value and the stamp to the given updated value if the
     * current value is <code>==</code> to the expected value.
     *
     * @param expectedReference the expected value.
     * @param newReference the new value.
     * @param expectedStamp the expected value.
     * @param newStamp the new stamp value.
     * @return true if successful.
     */
    boolean compareAndSet(V expectedReference, V newReference, int expectedStamp, int newStamp);

    /**
     * Unconditionally sets the value of both the reference and stamp.
     *
     * @param newReference the new value.
     * @param newStamp the new stamp value.
     */
    void set(V newReference, int newStamp);

    /**
     * Atomically sets the value of the stamp to the given update value if the current reference is
     * <code>==</code> to the expected reference.
     *
     * @param expectedReference the expected value of the reference.
     * @param newStamp the new value for the stamp.
     * @return true if successful..
     */
    boolean attemptStamp(V expectedReference, int newStamp);
}
