/*
 * Pairs a reference with an int stamp and updates both atomically through a JDK
 * AtomicStampedReference. Because the stamp changes on each update, compareAndSet can tell a
 * reference that changed and changed back from one that never changed.
 */
package com.fensalor.util.concurrent.atomic.adapter;

import com.fensalor.util.concurrent.atomic.AtomicStampedReference;

/**
 * AtomicStampedReference over java.util.concurrent.atomic.AtomicStampedReference.
 */
public class AtomicStampedReferenceAdapter<V> implements AtomicStampedReference<V> {

    private final java.util.concurrent.atomic.AtomicStampedReference<V> value;

    public AtomicStampedReferenceAdapter(V initialRef, int initialStamp) {
        value = new java.util.concurrent.atomic.AtomicStampedReference<V>(initialRef, initialStamp);
    }

    public V getReference() {
        return value.getReference();
    }

    public int getStamp() {
        return value.getStamp();
    }

    /**
     * Returns the reference and puts the stamp in stampHolder[0], both taken from the same
     * snapshot; stampHolder needs at least one slot.
     */
    public V get(int[] stampHolder) {
        return value.get(stampHolder);
    }

    public boolean weakCompareAndSet(V expectedReference, V newReference, int expectedStamp, int newStamp) {
        return value.weakCompareAndSet(expectedReference, newReference, expectedStamp, newStamp);
    }

    /**
     * The reference must be the same object as expectedReference and the stamp must equal
     * expectedStamp: with A at stamp 3, compareAndSet(A, B, 3, 4) succeeds, and if the value later
     * returns to A at stamp 5, a caller still expecting stamp 3 fails.
     */
    public boolean compareAndSet(V expectedReference, V newReference, int expectedStamp, int newStamp) {
        return value.compareAndSet(expectedReference, newReference, expectedStamp, newStamp);
    }

    public void set(V newReference, int newStamp) {
        value.set(newReference, newStamp);
    }

    /**
     * Changes only the stamp, and only while the reference is the same object as
     * expectedReference.
     */
    public boolean attemptStamp(V expectedReference, int newStamp) {
        return value.attemptStamp(expectedReference, newStamp);
    }

    public String toString() {
        return value.toString();
    }
}
