/*
 * Supplies a reentrant read-write lock by building one JDK ReentrantReadWriteLock, whose fairness
 * is fixed at construction, and exposing its two locks through wrappers typed as this package's
 * Lock. The constructor is package-private, so code outside the package chooses fairness only
 * through FairSync or NonfairSync. Every state query reads the same JDK lock; getOwner goes
 * through the Sync subclass because the JDK class keeps getOwner protected.
 */
package com.fensalor.util.concurrent.locks;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;

/**
 * The implementation of ReentrantReadWriteLock over
 * java.util.concurrent.locks.ReentrantReadWriteLock; FairSync and NonfairSync
 * are its fair and nonfair forms.
 */
public class JDKReadWriteLockImpl implements ReentrantReadWriteLock.Impl, Serializable {

    private static final long serialVersionUID = 1L;

    /** Makes the owner thread, protected in the JDK class, visible. */
    private static final class Sync extends java.util.concurrent.locks.ReentrantReadWriteLock {
        private static final long serialVersionUID = 1L;

        Sync(boolean fair) {
            super(fair);
        }

        /**
         * Returns the thread that holds the write lock, or null when none does; read holders never
         * appear here.
         */
        Thread owner() {
            return getOwner();
        }
    }

    /** One of the two locks of the JDK lock, as a Lock of this package. */
    private static final class LockAdapter implements Lock, Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Each call goes through unchanged, so reentrancy, interrupt handling and the
         * IllegalMonitorStateException thrown when a non-holder unlocks are all those of the JDK
         * lock.
         */
        private final java.util.concurrent.locks.Lock lock;

        LockAdapter(java.util.concurrent.locks.Lock lock) {
            this.lock = lock;
        }

        public void lock() {
            lock.lock();
        }

        public void lockInterruptibly() throws InterruptedException {
            lock.lockInterruptibly();
        }

        public boolean tryLock() {
            return lock.tryLock();
        }

        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            return lock.tryLock(time, unit);
        }

        public void unlock() {
            lock.unlock();
        }

        /**
         * The JDK read lock throws UnsupportedOperationException here, so only the write lock
         * yields conditions.
         */
        public Condition newCondition() {
            return lock.newCondition();
        }

        public String toString() {
            return lock.toString();
        }
    }

    private final Sync sync;
    private final Lock readLock;
    private final Lock writeLock;

    /**
     * Each JDK lock is wrapped once, so readLock() and writeLock() return the same object on every
     * call.
     */
    JDKReadWriteLockImpl(boolean fair) {
        sync = new Sync(fair);
        readLock = new LockAdapter(sync.readLock());
        writeLock = new LockAdapter(sync.writeLock());
    }

    public static class FairSync extends JDKReadWriteLockImpl {
        private static final long serialVersionUID = 1L;

        public FairSync() {
            super(true);
        }
    }

    public static class NonfairSync extends JDKReadWriteLockImpl {
        private static final long serialVersionUID = 1L;

        public NonfairSync() {
            super(false);
        }
    }

    public Lock readLock() {
        return readLock;
    }

    public Lock writeLock() {
        return writeLock;
    }

    public boolean isFair() {
        return sync.isFair();
    }

    public Thread getOwner() {
        return sync.owner();
    }

    /**
     * Counts read holds over all threads, reentrant ones included: one thread holding the read
     * lock twice and another holding it once gives 3.
     */
    public int getReadLockCount() {
        return sync.getReadLockCount();
    }

    public boolean isWriteLocked() {
        return sync.isWriteLocked();
    }

    public boolean isWriteLockedByCurrentThread() {
        return sync.isWriteLockedByCurrentThread();
    }

    /**
     * Counts only the calling thread's reentrant holds, so a write lock held by another thread
     * shows as 0 here.
     */
    public int getWriteHoldCount() {
        return sync.getWriteHoldCount();
    }

    /**
     * An estimate of the threads waiting for either lock; it can change while being read.
     */
    public int getQueueLength() {
        return sync.getQueueLength();
    }
}
