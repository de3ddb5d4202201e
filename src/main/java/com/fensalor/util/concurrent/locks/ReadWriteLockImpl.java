package com.fensalor.util.concurrent.locks;

/**
 * The implementation that ReentrantReadWriteLock falls back to: a nonfair
 * lock.
 */
class ReadWriteLockImpl extends JDKReadWriteLockImpl {

    private static final long serialVersionUID = 1L;

    ReadWriteLockImpl() {
        super(false);
    }
}
