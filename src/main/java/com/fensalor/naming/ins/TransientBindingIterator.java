/*
 * Serves a CosNaming binding iterator over a copy of a binding table taken at construction, so
 * later binds and unbinds do not affect a listing in progress. next_one, next_n and list all draw
 * from one shared iterator and count down currentSize, which caps how many entries a batch
 * allocates. destroy removes the servant from the POA.
 */
package com.fensalor.naming.ins;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingHolder;
import org.omg.CosNaming.BindingIteratorPOA;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.PortableServer.POA;

/**
 * 遍历绑定表快照的BindingIterator
 */
public class TransientBindingIterator extends BindingIteratorPOA {

    private POA nsPOA;
    private Map<BindingKey, BindingValue> table;
    private Iterator<BindingValue> iterator;
    private int currentSize;
    private boolean local = false;

    public TransientBindingIterator(POA nsPOA, Map<BindingKey, BindingValue> table) {
        this(nsPOA, table, false);
    }

    public TransientBindingIterator(POA nsPOA, Map<BindingKey, BindingValue> table, boolean local) {
        this.nsPOA = nsPOA;
        // Copies the map so the listing stays a snapshot of the table at this moment.
        this.table = new HashMap<BindingKey, BindingValue>(table);
        this.iterator = this.table.values().iterator();
        this.currentSize = this.table.size();
        this.local = local;
    }


    public final synchronized boolean next_one(BindingHolder bh) {
        if (iterator.hasNext()) {
            bh.value = iterator.next().binding();
            currentSize--;
            return true;
        }
        // When exhausted the holder still receives a binding, with an empty name and nobject type,
        // because an out parameter must carry a value.
        bh.value = new Binding(new NameComponent[0], BindingType.nobject);
        return false;
    }

    public synchronized boolean next_n(int how_many, BindingListHolder bl) {
        if (how_many == 0) {
            // A request for zero bindings is rejected with BAD_PARAM; negative counts pass through
            // to list.
            throw new BAD_PARAM();
        }

        return list(how_many, bl);
    }

    public synchronized boolean list(int how_many, BindingListHolder bl) {
        // A negative count asks for all remaining entries. With 5 entries, list(3) returns 3 and
        // leaves 2, the next list(3) allocates and returns 2, and a further call returns an empty
        // array and false.
        int size = how_many < 0 ? currentSize : Math.min(currentSize, how_many);
        Binding[] bindings = new Binding[size];
        int n =0;
        while (n < size && iterator.hasNext()) {
            bindings[n++] = iterator.next().binding();
            currentSize--;
        }

        if (n == 0) {
            bl.value = new Binding[0];
            return false;
        }

        bl.value = bindings;
        return true;
    }

    public boolean hasMore() {
        return iterator.hasNext();
    }

    @Override
    public synchronized void destroy() {
        try {
            // Looks up this servant's id in the POA and deactivates it; any exception, such as on
            // a second destroy, is ignored.
            byte[] id = nsPOA.servant_to_id(this);
            if (id != null) {
                nsPOA.deactivate_object(id);
            }
        } catch (Exception e) {};
    }
}
