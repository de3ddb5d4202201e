/*
 * Pairs an object reference with one boolean mark and updates the two together, atomically, by
 * passing each call to a JDK AtomicMarkableReference.
 */
package com.fensalor.util.concurrent.atomic.adapter;

import com.fensalor.util.concurrent.atomic.AtomicMarkableReference;

/**
 * AtomicMarkableReference over java.util.concurrent.atomic.AtomicMarkableReference.
 */
public class AtomicMarkableReferenceAdapter<V> implements AtomicMarkableReference<V> {

    private final java.util.concurrent.atomic.AtomicMarkableReference<V> value;

    public AtomicMarkableReferenceAdapter(V initialRef, boolean initialMark) {
        value = new java.util.concurrent.atomic.AtomicMarkableReference<V>(initialRef, initialMark);
    }

    public V getReference() {
        return value.getReference();
    }

    public boolean isMarked() {
        return value.isMarked();
    }

    /**
     * Reads reference and mark from one snapshot, writing the mark into markHolder[0] and
     * returning the reference; markHolder must have at least one slot. Calling getReference and
     * then isMarked could mix two different states.
     */
    public V get(boolean[] markHolder) {
        return value.get(markHolder);
    }

    public boolean weakCompareAndSet(V expectedReference, V newReference, boolean expectedMark, boolean newMark) {
        return value.weakCompareAndSet(expectedReference, newReference, expectedMark, newMark);
    }

    /**
     * Succeeds only if the current reference is the same object (==, not equals) as
     * expectedReference and the mark equals expectedMark; both fields are then replaced at once.
     */
    public boolean compareAndSet(V expectedReference, V newReference, boolean expectedMark, boolean newMark) {
        return value.compareAndSet(expectedReference, newReference, expectedMark, newMark);
    }

    public void set(V newReference, boolean newMark) {
        value.set(newReference, newMark);
    }

    /**
     * Changes only the mark, and only while the reference is the same object as expectedReference;
     * otherwise it returns false and changes nothing.
     */
    public boolean attemptMark(V expectedReference, boolean newMark) {
        return value.attemptMark(expectedReference, newMark);
    }

    public String toString() {
        return value.toString();
    }
}
