package com.fensalor.ejb.portable;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * The result of a multi-object finder: a collection of the found objects that is also an
 * enumeration over them, for finders that return either.
 */
public class ObjectCollection extends Vector implements Enumeration {
    private static final long serialVersionUID = 1L;

    private int cursor;

    public ObjectCollection() {
    }

    public boolean hasMoreElements() {
        return cursor < size();
    }

    public Object nextElement() {
        if (cursor >= size())
            throw new NoSuchElementException();
        return get(cursor++);
    }
}
