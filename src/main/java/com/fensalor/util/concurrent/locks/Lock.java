package com.fensalor.util.concurrent.locks;

/**
 * A lock of this package; it has the methods of java.util.concurrent.locks.Lock.
 */
public interface Lock extends java.util.concurrent.locks.Lock {
}
