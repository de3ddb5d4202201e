package com.fensalor.util.concurrent.locks;

/**
 * A pair of locks: the read lock may be held by many readers at once, the
 * write lock by one writer alone.
 */
public interface ReadWriteLock {

    Lock readLock();

    Lock writeLock();
}
