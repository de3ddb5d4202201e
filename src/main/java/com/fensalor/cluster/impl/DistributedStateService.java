/*
 * Keeps one replicated map per category name and mirrors each change to the other cluster members.
 * The public put, putAll, remove and clear send an RPC naming the matching underscore method of
 * this service. The receiving side looks up the category and applies the change with the map's
 * non-replicating calls, so an incoming change is not broadcast again. The categories table is
 * shared by local callers and incoming RPCs and is only touched while synchronized on itself. For
 * state transfer the table is written as a category count, then each category's name and its
 * key/value pairs ending in a NullMarker.
 */
package com.fensalor.cluster.impl;

import com.fensalor.cluster.spi.CallMode;
import com.fensalor.cluster.spi.ClusterException;
import com.fensalor.cluster.spi.StateTransferHandler;
import com.fensalor.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DistributedStateService implements StateTransferHandler {
    private static final String SERVICE_NAME = "DistributedState";

    private ClusterManagerImpl cmgr;
    private Map<String,DistributedState> categories = 
	new HashMap<String,DistributedState>();

    private Logger log = Logger.getLogger("cluster.DistributedState");

    /**
     * Each argument-type array lists the parameter types of its underscore method in order,
     * category first, so the remote call resolves exactly that method.
     */
    private static final Class[] PUT_ARGTYPES = 
	new Class[] { String.class, Object.class, Object.class };

    private static final Class[] PUTALL_ARGTYPES = 
	new Class[] { String.class, Map.class };

    private static final Class[] REMOVE_ARGTYPES =
	new Class[] { String.class, Object.class };

    private static final Class[] CLEAR_ARGTYPES =
	new Class[] { String.class };

    DistributedStateService(ClusterManagerImpl cmgr) {
	this.cmgr = cmgr;
	cmgr.registerStateTransferHandler(SERVICE_NAME, this);
        cmgr.registerRPCHandler(SERVICE_NAME, this);
    }

    /**
     * Creates the category on first use; for an existing one it replaces the call mode, so the
     * last caller's mode applies to every later change made through that map by any holder.
     */
    DistributedState getDistributedState(String category, CallMode mode) {
	synchronized (categories) {
	    DistributedState ds = categories.get(category);
	    if (ds == null) {
		ds = new DistributedState(this, category, mode);
		categories.put(category, ds);
	    } else {
		// Set the transport mode of the cache
		ds.setCallMode(mode);
	    }

	    return ds;
	}
    }

    /**
     * Used for incoming changes and state loading: a category first seen here starts out
     * SYNCHRONOUS, and an existing one keeps whatever mode a local caller gave it.
     */
    private DistributedState getDistributedState(String category) {
	synchronized (categories) {
	    DistributedState ds = categories.get(category);
	    if (ds == null) {
		ds = new DistributedState(this, category,
		    CallMode.SYNCHRONOUS);
		categories.put(category, ds);
	    }

	    return ds;
	}
    }

    // For DistributedState implementation
    public void put(String category, Object key, Object value, CallMode mode)
	throws ClusterException
    {
	// DistributedState calls this before it updates its own copy; a ClusterException thrown here
	// reaches the map, which wraps it and leaves its local entry unchanged.
	Object[] args = new Object[] { category, key, value };
	cmgr.invokeCluster(SERVICE_NAME, "_put", args, 
	    PUT_ARGTYPES, mode, true);
    }

    /**
     * Receiving end of the put RPC; it creates the category if this node has not seen it yet.
     */
    public void _put(String category, Object key, Object value) {
	getDistributedState(category)._put(key, value);
    }

    public void putAll(String category, Map map, CallMode mode) 
	throws ClusterException
    {
	Object[] args = new Object[] { category, map };
	cmgr.invokeCluster(SERVICE_NAME, "_putAll", args, 
	    PUTALL_ARGTYPES, mode, true);
    }

    public void _putAll(String category, Map map)  {
	getDistributedState(category)._putAll(map);
    }

    public void remove(String category, Object key, CallMode mode)
	throws ClusterException
    {
	Object[] args = new Object[] { category, key };
	cmgr.invokeCluster(SERVICE_NAME, "_remove", args, 
	    REMOVE_ARGTYPES, mode, true);
    }

    public void _remove(String category, Object key)  {
	getDistributedState(category)._remove(key);
    }

    public void clear(String category, CallMode mode)
	throws ClusterException
    {
	Object[] args = new Object[] { category };
	cmgr.invokeCluster(SERVICE_NAME, "_clear", args, 
	    CLEAR_ARGTYPES, mode, true);
    }

    public void _clear(String category)  {
	getDistributedState(category)._clear();
    }

    @Override
    public byte[] getCurrentState() {
	synchronized (categories) {
	    try {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		// Format: an int category count, then per category a UTF name and the pairs written by
		// writeMap; setCurrentState must read them in exactly this order.
		oos.writeInt(categories.size());
		for(Map.Entry<String,DistributedState> me: categories.entrySet()) {
		    oos.writeUTF(me.getKey());
		    writeMap(oos, me.getValue());
		}

                oos.flush();
		return baos.toByteArray();
	    } catch (Exception e) {
		// Any failure yields null, which setCurrentState treats as no state at all.
		log.error("get state failed", e);
		return null;
	    }
	}
    }

    @Override
    public void setCurrentState(byte[] bytes) {
	if (bytes == null || bytes.length == 0)
	    return;

	try {
	    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
	    ObjectInputStream ois = new ObjectInputStream(bais);
	    int cnt = ois.readInt();
	    // Example: a count of 2 runs the body with cnt at 1 and then 0, then stops.
	    while (--cnt >= 0) {
		String category = ois.readUTF();
		// Entries are merged into the existing map with _put, so keys absent from the transfer
		// survive and nothing is re-broadcast.
		readMap(ois, category);
	    }
	} catch (Exception e) {
	    log.error("set state failed", e);
	}
    }

    private void writeMap(ObjectOutputStream oos, DistributedState ds)
        throws IOException
    {
        // The map is a ConcurrentHashMap, whose iteration is weakly consistent: pairs changed
        // while this runs may or may not be written.
        for (Map.Entry me: (Set<Map.Entry>) ds.entrySet()) {
            oos.writeObject(me.getKey());
            oos.writeObject(me.getValue());
        }

        // A fresh marker ends each map; readMap checks its class, not its identity, and since the
        // class is private only this class can create one, so no stored key can be taken for it.
        oos.writeObject(new NullMarker());
    }

    private DistributedState readMap(ObjectInputStream ois, String category)
        throws IOException, ClassNotFoundException
    {
        DistributedState ds = getDistributedState(category);
        for (;;) {
            Object key = ois.readObject();
            if (key instanceof NullMarker)
                break;
            Object value = ois.readObject();
            ds._put(key, value);
        }

        return ds;
    }

    private static class NullMarker implements Serializable {
    }
}
