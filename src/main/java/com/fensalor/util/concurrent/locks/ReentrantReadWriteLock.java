/*
 * Provides a read-write lock whose public methods all forward to one Impl chosen at construction.
 * A static initializer looks up the public no-argument constructors of two nested classes once.
 * createImpl then instantiates the fair or nonfair one reflectively, and falls back to
 * ReadWriteLockImpl when the lookup failed or instantiation throws. The wrapper keeps no lock
 * state of its own, so every query reflects the delegate.
 */
package com.fensalor.util.concurrent.locks;

import java.io.Serializable;
import java.lang.reflect.Constructor;

/**
 * 模拟java.util.concurrent中的ReentrantReadWriteLock
 */
public class ReentrantReadWriteLock implements ReadWriteLock, Serializable {
    /**
     * Chosen once in the constructor and never replaced; every lock and query call goes through
     * it.
     */
    private final Impl impl;

    interface Impl extends ReadWriteLock {
        boolean isFair();

        Thread getOwner();

        int getReadLockCount();

        boolean isWriteLocked();

        boolean isWriteLockedByCurrentThread();

        int getWriteHoldCount();

        int getQueueLength();
    }

    /**
     * Null when the lookup in the static block failed, which makes createImpl go straight to the
     * fallback.
     */
    static private Constructor<JDKReadWriteLockImpl.FairSync> fairSyncConstructor = null;
    static private Constructor<JDKReadWriteLockImpl.NonfairSync> nonfairSyncConstructor = null;

    static {
        try {
            fairSyncConstructor = JDKReadWriteLockImpl.FairSync.class.getConstructor();
            nonfairSyncConstructor = JDKReadWriteLockImpl.NonfairSync.class.getConstructor();
        } catch (Throwable e) {
            fairSyncConstructor = null;
            nonfairSyncConstructor = null;
        }
    }

    /**
     * fair=true tries the fair constructor and false the nonfair one; an exception from
     * newInstance is swallowed and control drops through to ReadWriteLockImpl, so a delegate is
     * always returned.
     */
    static Impl createImpl(boolean fair) {
        if (fair) {
            if (fairSyncConstructor != null) {
                try {
                    return fairSyncConstructor.newInstance();
                } catch (Throwable e) {
                }
            }
        } else {
            if (nonfairSyncConstructor != null) {
                try {
                    return nonfairSyncConstructor.newInstance();
                } catch (Throwable e) {
                }
            }
        }
        return new ReadWriteLockImpl();
    }

    public ReentrantReadWriteLock() {
        impl = createImpl(false);
    }

    public ReentrantReadWriteLock(boolean fair) {
        impl = createImpl(fair);
    }

    public Lock writeLock() {
        return impl.writeLock();
    }

    public Lock readLock() {
        return impl.readLock();
    }

    public final boolean isFair() {
        return impl.isFair();
    }

    protected Thread getOwner() {
        return impl.getOwner();
    }

    public int getReadLockCount() {
        return impl.getReadLockCount();
    }

    public boolean isWriteLocked() {
        return impl.isWriteLocked();
    }

    public boolean isWriteLockedByCurrentThread() {
        return impl.isWriteLockedByCurrentThread();
    }

    public int getWriteHoldCount() {
        return impl.getWriteHoldCount();
    }

    public int getQueueLength() {
        return impl.getQueueLength();
    }

    /**
     * Both counts are read from the delegate separately, so the text is not one atomic snapshot.
     */
    public String toString() {
        return super.toString() +
            "[Write locks = " + getWriteHoldCount() +
            ", Read locks = " + getReadLockCount() + "]";
    }
}
