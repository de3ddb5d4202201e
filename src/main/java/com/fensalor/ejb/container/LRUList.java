/*
 * Keeps Contexts in a circular doubly linked list around a sentinel header, so header.next is the
 * most recently used entry and header.prev the least. Add, remove and move-to-front run in
 * constant time; contains walks the list. Removal nulls a node's links, so the asserts in add and
 * remove catch double insertion or double removal.
 */
package com.fensalor.ejb.container;

public class LRUList {
    /**
     * Sentinel node that is never counted in size.
     */
    private Context header = new Context(null, null);	// Header of LRU list
    private int size;					// Size of LRU list

    public LRUList() {
        header.next = header.prev = header;	// Create empty LRU List
    }

    public int size() {
        return size;
    }

    public boolean contains(Context context) {
        Context temp = header.next;
        while( temp != header ) {
            if( temp == context )
                return true;
            temp = temp.next;
        }
	return false;
    }

    public Context getMost() {
        if( size == 0 ) return null;
        return header.next;
    }

    public Context getLeast() {
        if( size == 0 ) return null;
        return header.prev;
    }

    /**
     * Moves toward less recently used entries and returns null on reaching the header.
     */
    public Context getNext(Context context) {
        Context next = context.next;
        if( next == header ) return null;
        return next;
    }

    public Context getPrevious(Context context) {
        Context prev = context.prev;
        if( prev == header ) return null;
        return prev;
    }

    public void add(Context ctx) {
        assert ctx != header;
        assert ctx.next == null && ctx.prev == null;
        // The context is linked in right after the header, making it the most recent.
        ctx.prev = header;
        ctx.next = header.next;
        header.next.prev = ctx;
        header.next = ctx;
        size ++;
    }

    public void remove(Context ctx) {
        assert ctx != header;
        assert ctx.next != null && ctx.prev != null;
        ctx.prev.next = ctx.next;
        ctx.next.prev = ctx.prev;
        ctx.prev = ctx.next = null;
        size --;
    }

    public void update(Context ctx) {
        // A context already first is left in place. Otherwise it is unlinked and put at the front.
        if( ctx.prev != header ) {
            remove(ctx);
            add(ctx);
        }
    }
}
