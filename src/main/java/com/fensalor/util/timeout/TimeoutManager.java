/*
 * Runs one daemon thread that expires idle timeout entries. Entries are grouped into one queue per
 * interval, created on demand by getQueue and chained through queuesLink. Entries join a queue at
 * its tail with the current time as idle start, so checkTimeout only needs to inspect each head.
 * The single ReentrantLock guards the queues, the entries and nextTimeoutTime, and is released
 * around each listener call. A static instance is created and started on class load and handed out
 * by getTimeoutService.
 */
package com.fensalor.util.timeout;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class TimeoutManager implements TimeoutService {
    /**
     * Upper bound in milliseconds on one wait, so a lowered deadline is noticed within about a
     * second.
     */
    final static long CHECK_INTERVAL = 1000;
    static TimeoutManager instance;
    final ReentrantLock monitor = new ReentrantLock();
    final Condition shutdown_cond = monitor.newCondition();
    /**
     * Keyed by interval in milliseconds; queues are never removed, so the queuesLink chain only
     * grows.
     */
    final HashMap<Long,TimeoutQueue> map = new HashMap<Long,TimeoutQueue>();

    /**
     * Earliest known deadline; Long.MAX_VALUE means none is known.
     */
    long nextTimeoutTime = Long.MAX_VALUE;
    TimeoutQueue queuesLink = null;
    /**
     * Identity of the running checker; checkLoop exits once this no longer points at its own
     * thread.
     */
    Thread monitor_thread = null;

    static {
        instance = new TimeoutManager();
        instance.start();
    }

    public static TimeoutService getTimeoutService() {
        return instance;
    }

    void lock() {
        monitor.lock();
    }

    void unlock() {
        monitor.unlock();
    }

    public void start() {
        lock();
        try {
            // A live thread makes start a no-op; otherwise a new thread replaces the field.
            if( monitor_thread != null && monitor_thread.isAlive() ) {
                return;
            }
            monitor_thread = new Thread("Timeout-Monitor") {
                public void run() {
                    try {
                        checkLoop();
                    }
                    catch( Exception e ) {
                        e.printStackTrace();
                    }
                }
            };
            // Daemon so the JVM can exit without shutdown being called.
            monitor_thread.setDaemon(true);
            monitor_thread.start();
        }
        finally {
            unlock();
        }
    }

    public void shutdown() {
        lock();
        try {
            // Clearing the field is what stops checkLoop; the signal cuts its current wait short.
            monitor_thread = null;
            shutdown_cond.signalAll();
        }
        finally {
            unlock();
        }
    }
 
    void updateTimeoutTime(long nextTimeoutTime) {
        lock();
        try {
            // Only lowers the deadline; checkTimeout recomputes it from the queue heads on each
            // pass.
            if( this.nextTimeoutTime > nextTimeoutTime ) {
                this.nextTimeoutTime = nextTimeoutTime;
            }
        }
        finally {
            unlock();
        }
    }

    void checkLoop() throws InterruptedException {
        while ( monitor_thread== Thread.currentThread() ) {
            checkTimeout();
            lock();
            try {
                // Waits in slices of CHECK_INTERVAL until the deadline passes or the thread is
                // replaced; with no deadline it simply rechecks every second.
                while( monitor_thread == Thread.currentThread() &&
                       nextTimeoutTime > System.currentTimeMillis() ) {
                    shutdown_cond.await(CHECK_INTERVAL, TimeUnit.MILLISECONDS);
                }
            }
            finally {
                unlock();
            }
        }

        lock();
        try {
            if( monitor_thread == Thread.currentThread() ) {
                monitor_thread = null;
            }
        }
        finally {
            unlock();
        }
    }

    void checkTimeout() {
        TimeoutQueue queue;

        lock();
        try {
            // Reset before the scan so the scan rebuilds the minimum from the heads, merged with
            // any updateTimeoutTime calls made meanwhile.
            nextTimeoutTime = Long.MAX_VALUE;
            queue = queuesLink;
        }
        finally {
            unlock();
        }

        // The lock is taken per step and released around each callback, so entries may change
        // between steps.
        while( queue != null ) {
            TimeoutEntry entry = null;

            lock();
            try {
                TimeoutEntry first = queue.first;
                if( first == null ) {
                    queue = queue.nextQueue;
                }
                else {
                    // Example: idle start 5000 and interval 2000 give 7000; once the clock passes
                    // it the head is taken and the same queue is examined again for its next head.
                    long l = first.idleStartTime + queue.timeoutInterval;
                    if( l  <  System.currentTimeMillis() ) {
                        entry = first;
                        // Unlinked before the callback, so an expired entry stays out of every
                        // queue until leaveBusy, reset or setTimeoutInterval appends it again.
                        queue.remove(first);
                    }
                    else {
                        if( l < nextTimeoutTime ) {
                            nextTimeoutTime = l;
                        }
                        queue = queue.nextQueue;
                    }
                }
            }
            finally {
                unlock();
            }

            if( entry != null ) {
                try {
                    // Runs outside the lock; an exception is printed and the scan continues.
                    entry.getListener().onTimeout(entry);
                }
                catch( Exception e ) {
                    e.printStackTrace();
                }
            }
        }
    }

    TimeoutQueue  getQueue(long l) {
        // Zero means no timeout and never gets a queue.
        assert( l > 0 ) ;

        lock();
        try {
            Long l2 = new Long(l);
            TimeoutQueue queue = map.get(l2);
            if( queue == null ) {
                queue = new TimeoutQueue(l);
                map.put(l2, queue);
                // New queues are pushed at the front of the chain.
                queue.nextQueue = queuesLink;
                queuesLink =  queue;
            }
            return queue;
        }
        finally {
            unlock();
        }
    }

    public TimeoutHandle createTimeoutHandle(Object source, TimeoutListener l, long timeout) {
        TimeoutHandle handle = createTimeoutHandle(source, l);
        // A zero or negative timeout leaves the interval at 0, so the handle does not expire until
        // one is set.
        if( timeout > 0 ) {
           handle.setTimeoutInterval(timeout);
        }
        return handle;
    }
    
    public TimeoutHandle createTimeoutHandle(Object source, TimeoutListener l) {
        if( l == null ) {
            throw new NullPointerException("null TimeoutListener.");
        }
        return new TimeoutEntry(this, source, l);
    }

    /**
     * Counts entries currently idle in queues, walking every list under the lock.
     */
    public int idleSize() {
        lock();
        try {
            int c = 0;
            TimeoutQueue q = queuesLink;
            while( q != null ) {
                TimeoutEntry e = q.first;
                while( e != null ) {
                    c++;
                    e = e.next;
                }
                q = q.nextQueue;
            }
            return c;
        }
        finally {
            unlock();
        }
    }
}
