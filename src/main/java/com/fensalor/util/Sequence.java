package com.fensalor.util;

import java.util.Collection;

/**
 * A doubly linked list whose elements carry their own links (an LRU list).
 * An element is in at most one sequence at a time; Entry.remove unlinks it.
 * Not synchronized: the callers lock.
 */
public class Sequence<E extends Sequence.Entry<? super E>> {

    private Entry<?> head;
    private Entry<?> tail;
    private int size;

    /**
     * An element of a sequence. The links are not serialized.
     */
    public static class Entry<E> {
        private transient Sequence<?> owner;
        private transient Entry<?> next;
        private transient Entry<?> prev;

        /**
         * Unlinks this entry from its sequence; nothing happens when it is
         * in none.
         */
        public void remove() {
            Sequence<?> seq = owner;
            if (seq == null) {
                return;
            }
            if (prev == null) {
                seq.head = next;
            } else {
                prev.next = next;
            }
            if (next == null) {
                seq.tail = prev;
            } else {
                next.prev = prev;
            }
            seq.size--;
            owner = null;
            next = null;
            prev = null;
        }

        /** The entry after this one, or null at the end. */
        @SuppressWarnings("unchecked")
        public E next() {
            return (E) next;
        }

        /** The entry before this one, or null at the start. */
        @SuppressWarnings("unchecked")
        public E previous() {
            return (E) prev;
        }
    }

    public void addFirst(E entry) {
        Entry<?> e = entry;
        e.remove();
        e.owner = this;
        e.prev = null;
        e.next = head;
        if (head == null) {
            tail = e;
        } else {
            head.prev = e;
        }
        head = e;
        size++;
    }

    public void addLast(E entry) {
        Entry<?> e = entry;
        e.remove();
        e.owner = this;
        e.next = null;
        e.prev = tail;
        if (tail == null) {
            head = e;
        } else {
            tail.next = e;
        }
        tail = e;
        size++;
    }

    @SuppressWarnings("unchecked")
    public E first() {
        return (E) head;
    }

    @SuppressWarnings("unchecked")
    public E last() {
        return (E) tail;
    }

    public int size() {
        return size;
    }

    /**
     * Moves all entries, first to last, into the collection and empties
     * this sequence.
     */
    @SuppressWarnings("unchecked")
    public void drainTo(Collection<? super E> c) {
        while (head != null) {
            E e = (E) head;
            head.remove();
            c.add(e);
        }
    }
}
