/*
 * Holds the idle entries that share one interval as a doubly linked list through the entries' own
 * prev and next fields. While linked, the ends hold null; while free, an entry points to itself.
 * It has no lock of its own, and every caller holds the manager's lock.
 */
package com.fensalor.util.timeout;

public class TimeoutQueue {
    TimeoutQueue   nextQueue = null;
    TimeoutEntry   first = null;
    TimeoutEntry   last = null;
    final long     timeoutInterval;

    TimeoutQueue(long timeoutInterval) {
        this.timeoutInterval = timeoutInterval;
    }

    void remove(TimeoutEntry e) {
        // Removing an entry that is not linked does nothing.
        if( e.isFree() ) {
            return;
        }
        else if( e == first ) {
            first = e.next;
            if( first != null ) {
                first.prev = null;
            }
            else {
                last = null;
            }
        }
        else if( e == last ) {
            last = e.prev;
            last.next = null;
        }
        else {
            e.prev.next = e.next;
            e.next.prev = e.prev;
        }
        // Self-links mark the entry free again, so isFree and a later append work.
        e.prev = e.next = e;
    }

    void removeAndAppend(TimeoutEntry e) {
        // Already at the tail, so only its idle start changed and nothing moves.
        if( e == last ) {
            return;
        }
        else if(e.isFree()) {
            append(e);
            return;
        }
        else if ( e== first ) {
            first = e.next;
            // e is not last here, so e.next is not null.
            first.prev = null;
        }
        else {
            e.prev.next = e.next;
            e.next.prev = e.prev;
        }

        last.next = e;
        e.prev = last;
        last = e;
        e.next = null;
    }

    void append(TimeoutEntry e) {
        assert ( e.isFree() );
        if( last == null ) {
            assert( first == null ) ;
            first = last = e ;
            e.prev = null;
            e.next = null;
        }
        else {
            last.next = e;
            e.prev = last;
            e.next = null;
            last = e;
        }

        assert( this.timeoutInterval == e.timeoutInterval );
    }
}
