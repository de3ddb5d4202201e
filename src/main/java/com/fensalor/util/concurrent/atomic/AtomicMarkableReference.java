package com.fensalor.util.concurrent.atomic;

/**
 * The reference and mark form one pair that compareAndSet and set change together. Calling
 * getReference and then isMarked takes two reads, and another thread may change the pair between
 * them. get(boolean[]) returns both in one call, and markHolder needs length of at least 1.
 * Comparisons use ==, so an equal but distinct object fails the expected-reference check.
 */
public interface AtomicMarkableReference<V> {
    /**
     * Returns the current value of the reference.
     *
     * @return the current value of the reference
     */
    V getReference();

    /**
     * Returns the current value of the Mark.
     *
     * @return the current value of the Mark.
     */
    boolean isMarked();

    /**
     * Returns the current value of the reference and the Mark.
     *
     * @param markHolder an array of size of at least one. On return, markHolder[0] will hold the value
     * of the Mark.
     * @return the current value of the reference.
     */
    V get(boolean[] markHolder);

    /**
     * Atomically sets the value to the given updated value and the Mark to the given updated value if the
     * current value is <code>==</code> to the expected value.
     *
     * @param expectedReference the expected value.
     * @param newReference the new value.
     * @param expectedMark the expected value.
     * @param newMark the new Mark value.
     * @return true if successful.
     */
    boolean weakCompareAndSet(V expectedReference, V newReference, boolean expectedMark, boolean newMark);

    /**
     * Atomically sets the value to the given updated value and the Mark to the given updated value if the
     * current value is <code>==</code> to the expected value.
     *
     * @param expectedReference the expected value.
     * @param newReference the new value.
     * @param expectedMark the expected value.
     * @param newMark the new Mark value.
     * @return true if successful.
     */
    boolean compareAndSet(V expectedReference, V newReference, boolean expectedMark, boolean newMark);

    /**
     * Unconditionally sets the value of both the reference and Mark.
     *
     * @param newReference the new value.
     * @param newMark the new Mark value.
     */
    void set(V newReference, boolean newMark);

    /**
     * Atomically sets the value of the Mark to the given update value if the current reference is
     * <code>==</code> to the expected reference.
     *
     * @param expectedReference the expected value of the reference.
     * @param newMark the new value for the mark.
     * @return true if successful..
     */
    boolean attemptMark(V expectedReference, boolean newMark);
}
