/*
 * A single shared enumeration with no elements. hasMoreElements always answers false and
 * nextElement always throws NoSuchElementException, so callers can hand it out wherever an empty
 * Enumeration is wanted.
 */
package com.fensalor.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An enumeration of no elements.
 */
public class EmptyEnumerator implements Enumeration {

    public static final Enumeration EMPTY = new EmptyEnumerator();

    private EmptyEnumerator() {
    }

    public boolean hasMoreElements() {
        return false;
    }

    public Object nextElement() {
        throw new NoSuchElementException();
    }
}
