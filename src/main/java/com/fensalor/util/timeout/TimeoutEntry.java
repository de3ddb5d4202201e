/*
 * Tracks idle time for one source and places it in the manager's per-interval queue while it is
 * idle. A reference count marks busy use: enterBusy unlinks the entry on the first reference, and
 * leaveBusy records the idle start and appends it at the tail when the count returns to zero.
 * reset moves an idle entry to the tail with a fresh start time. All state changes run under the
 * manager's single lock, which also guards the queues, and each re-queue reports the new deadline
 * through updateTimeoutTime so the monitor loop stops waiting once it passes.
 */
package com.fensalor.util.timeout;

public class TimeoutEntry implements TimeoutHandle {
    /**
     * An entry linked to itself in both directions is in no queue; isFree tests exactly this, and
     * TimeoutQueue restores it on removal.
     */
    TimeoutEntry prev = this;
    TimeoutEntry next = this;

    final Object source;
    final TimeoutListener l;

    long timeoutInterval;
    long idleStartTime;
    /**
     * Count of unmatched enterBusy calls; only at zero is the entry idle and queued.
     */
    int  references;
 
    final TimeoutManager manager;
    /**
     * Queue for the current nonzero interval, or null when the interval is 0; it is kept while
     * busy so leaveBusy knows where to return.
     */
    TimeoutQueue queue = null;

    TimeoutEntry(TimeoutManager manager, Object source, TimeoutListener l) {
        this.manager = manager;
        this.source = source;
        this.l = l;

        timeoutInterval = 0;
        idleStartTime = 0;
        references = 0;
    }

    void lock() {
        manager.lock();
    }

    void unlock() {
        manager.unlock();
    }

    boolean isFree() {
        return (prev == this && next == this);
    }

    public TimeoutListener getListener() {
        return l;
    }

    public Object getSource() {
        return source;
    }

    public void enterBusy() {
        lock();
        try {
            references ++;
            // Only the step from 0 to 1 unlinks the entry; nested calls leave the queue alone.
            if( references == 1 && queue != null ) {
                queue.remove(this);
            }
        }
        finally {
          unlock();
        }
    }

    public void leaveBusy() {
        lock();
        try {
            references --;
            // The entry is re-queued only when the count lands exactly on zero, so calls must pair
            // with enterBusy.
            if( references == 0 ) {
                idleStartTime = System.currentTimeMillis();
                if( queue != null ) {
                    queue.append(this);
                    // Example: idle start 10000 with interval 3000 offers deadline 13000, and the
                    // manager keeps the smaller of it and its current value.
                    manager.updateTimeoutTime(idleStartTime + timeoutInterval);
                }
            }
        }
        finally {
            unlock();
        }
    }

    public void reset() {
        lock();
        try {
            // A busy entry is not queued, and leaveBusy sets a fresh start anyway.
            if( references == 0 ) {
                idleStartTime = System.currentTimeMillis();
                if( queue != null ) {
                    queue.removeAndAppend(this);
                    manager.updateTimeoutTime(idleStartTime + timeoutInterval);
                }
            }
        }
        finally {
            unlock();
        }
    }

    public long getIdleTime() {
        lock();
        try {
            if( references != 0 ) {
                return 0;
            }
            return System.currentTimeMillis() - idleStartTime;
        }
        finally {
            unlock();
        }
    }

    public long getTimeoutInterval() {
        return timeoutInterval;
    }
 
    public boolean isTimeout() {
        lock();
        try {
            if( references != 0 || timeoutInterval == 0 ) {
                return false;
            }
            // Strict comparison: with start 10000 and interval 3000 the entry times out only once
            // the clock exceeds 13000, matching checkTimeout.
            if( idleStartTime + timeoutInterval < System.currentTimeMillis()) {
                return true;
            }
            return false;
        }
        finally {
            unlock();
        }
    }

    public void close() {
        // Interval 0 unlinks the entry and drops its queue, so the monitor ignores it until a
        // positive interval is set again.
        setTimeoutInterval(0);
    }

    public void setTimeoutInterval(long timeoutInterval) {
        // Negative values are treated as 0, meaning no timeout.
        if( timeoutInterval < 0 ) {
            timeoutInterval = 0;
        }
        lock();
        try {
            // An unchanged interval returns early and does not restart the idle clock.
            if( this.timeoutInterval == timeoutInterval ) {
                return;
            }
            this.timeoutInterval = timeoutInterval;
            // The old queue belongs to the old interval, so the entry must leave it before joining
            // the queue for the new one.
            if( queue != null  ) {
                if( references == 0 ) {
                    queue.remove(this);
                }
                queue = null;
            }
            // Changing the interval restarts the idle period of an idle entry.
            if( references == 0 ) {
                idleStartTime = System.currentTimeMillis();
            }
            if( timeoutInterval > 0 ) {
                queue = manager.getQueue(timeoutInterval);
                if( references == 0 ) {
                    queue.append(this);
                    manager.updateTimeoutTime(idleStartTime + this.timeoutInterval);
                }
            }
        }
        finally {
            unlock();
        }
    }
}
