package com.fensalor.util.concurrent.atomic;

/**
 * Valid indices run from 0 to length() - 1. Each call is atomic on one element.
 */
public interface AtomicReferenceArray<E> {

    /**
     * Returns the length of the reference array.
     *
     * @return the length of the array
     */
    int length();

    /**
     * Returns the element at the specified index of the reference array.
     *
     * @param i the element index
     * @return the element at the specified index of the reference array
     */
    E get(int i);

    /**
     * Sets the element at position <code>i</code> to the given value.
     *
     * @param i the element index
     * @param newValue the new value
     */
    void set(int i, E newValue);

    /**
     * Atomically set to the given value and return the old value.
     *
     * @param newValue the new value
     * @return the old value
     */
    E getAndSet(int i, E newValue);

    /**
     * Compares element i by identity (==), not equals.
     */
    boolean compareAndSet(int i, E expectedValue, E newValue);
   
    /**
     * Following the java.util.concurrent name, retry on false.
     */
    boolean weakCompareAndSet(int i, E expectedValue, E newValue);

}
