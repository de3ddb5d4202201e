/*
 * Exercises Sequence as a list whose elements extend Sequence.Entry and unlink themselves through
 * remove, without naming the list. Moving an entry to the front is remove followed by addFirst. A
 * second remove of the same entry leaves the size unchanged, and drainTo empties the list in order
 * from its first entry.
 */
package com.fensalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SequenceTest {

    static class Item extends Sequence.Entry<Item> {
        final String name;

        Item(String name) {
            this.name = name;
        }
    }

    @Test
    public void movesEntryToFrontAndUnlinksOnRemove() {
        Sequence<Item> lru = new Sequence<Item>();
        Item a = new Item("a");
        Item b = new Item("b");
        Item c = new Item("c");
        // After addFirst a, addFirst b and addLast c, the order is b, a, c. Removing a and adding
        // it first gives a, b, c.
        lru.addFirst(a);
        lru.addFirst(b);
        lru.addLast(c);
        a.remove();
        lru.addFirst(a);
        assertSame(a, lru.first());
        assertSame(b, a.next());
        assertSame(c, lru.last());
        assertSame(b, c.previous());
        assertEquals(3, lru.size());

        b.remove();
        b.remove();
        assertEquals(2, lru.size());
        assertNull(b.next());

        List<Item> drained = new ArrayList<Item>();
        lru.drainTo(drained);
        assertEquals(2, drained.size());
        assertSame(a, drained.get(0));
        assertNull(lru.first());
        assertEquals(0, lru.size());
    }
}
