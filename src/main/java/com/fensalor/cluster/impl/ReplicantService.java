/*
 * Routes replica changes between the local ReplicantManagerImpl instances and the cluster.
 * addReplicant and removeReplicant send a synchronous RPC carrying the manager name and this
 * node's name, and the receiving side hands it to the manager of that name, creating it if needed.
 * Nodes are named "host:port" from their endpoints. It also builds the state-transfer bytes for
 * all managers and, on each new view, strips the replicas of members that left.
 */
package com.fensalor.cluster.impl;

import com.fensalor.cluster.spi.CallMode;
import com.fensalor.cluster.spi.ClusterException;
import com.fensalor.cluster.spi.ClusterManager;
import com.fensalor.cluster.spi.Endpoint;
import com.fensalor.cluster.spi.MembershipListener;
import com.fensalor.cluster.spi.StateTransferHandler;
import com.fensalor.cluster.spi.View;
import com.fensalor.logging.Logger;
import com.fensalor.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.Set;

class ReplicantService implements StateTransferHandler, MembershipListener {
    public static final String SERVICE_NAME = "ReplicantService";

    private ClusterManager cmgr;
    /**
     * Manager name to manager, guarded by synchronizing on the map itself.
     */
    private Map<String,ReplicantManagerImpl> managers = Utils.newMap();

    private Logger log = Logger.getLogger("cluster.ReplicantManager");

    /**
     * Parameter types of _addReplicant and _removeReplicant in order, so the remote call finds
     * those methods.
     */
    private static final Class[] ADD_ARGTYPES = 
	new Class[] { String.class, Object.class, String.class, Object.class };

    private static final Class[] REMOVE_ARGTYPES =
	new Class[] { String.class, Object.class, String.class };

    /**
     * Constructor.
     */
    public ReplicantService(ClusterManager cmgr) {
	this.cmgr = cmgr;

        cmgr.registerRPCHandler(SERVICE_NAME, this);
	cmgr.registerStateTransferHandler(SERVICE_NAME, this);
        cmgr.registerMembershipListener(this);
    }

    // Destroy this service
    public void destroy() {
	ReplicantManagerImpl[] rms;
	synchronized (managers) {
	    rms = managers.values().toArray(new ReplicantManagerImpl[managers.size()]);
	    managers.clear();
	}
	// removing the replicants calls the other members: no lock held meanwhile
	for (ReplicantManagerImpl rm: rms) {
	    rm.destroy();
	}
    }

    public ReplicantManagerImpl getReplicantManager(String name) {
	synchronized (managers) {
	    ReplicantManagerImpl rm = managers.get(name);
	    if (rm == null) {
		rm = new ReplicantManagerImpl(this, name);
		managers.put(name, rm);
	    }

	    return rm;
	}
    }

    public void addReplicant(String name, Object key, Object value) 
	throws ClusterException 
    {
	// The sender's node name travels with the call, since the receiver files the value under it.
	Object[] args = new Object[] { name, key, getLocalNode(), value };
	cmgr.invokeCluster(SERVICE_NAME, "_addReplicant", args, 
	    ADD_ARGTYPES, CallMode.SYNCHRONOUS, true);
    }

    public void _addReplicant(String name, Object key, String node, Object value) {
       getReplicantManager(name)._addReplicant(key, node, value);
    }

    public void removeReplicant(String name, Object key) 
        throws ClusterException 
    {
        Object[] args = new Object[] { name, key, getLocalNode() };
        cmgr.invokeCluster(SERVICE_NAME, "_removeReplicant", args,
            REMOVE_ARGTYPES, CallMode.SYNCHRONOUS, true);
    }

    public void _removeReplicant(String name, Object key, String node) {
       getReplicantManager(name)._removeReplicant(key, node);
    }

    // Retrieve a string representation of the specific endpoint
    public String getNodeName(Endpoint ep) {
	return ep.getAddress().getHostAddress() + ":" + ep.getPort();
    }

    public String getLocalNode() {
	return getNodeName(cmgr.getLocalEndpoint());
    }

    /**
     * Keeps the view's member order, which isMasterReplica relies on to pick the master.
     */
    public String[] getAllNodes() {
	Endpoint[] eps = cmgr.getView().getMembers();
	String[] array = new String[eps.length];
	for (int i = 0; i < eps.length; i++) {
	    array[i] = getNodeName(eps[i]);
	}

	return array;
    }

    @Override
    public byte[] getCurrentState() {
	synchronized (managers) {
	    try {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		// Format: an int manager count, then per manager a UTF name and that manager's saveState
		// output; setCurrentState reads it back in the same order.
		oos.writeInt(managers.size());
		for(Map.Entry<String,ReplicantManagerImpl> me: managers.entrySet()) {
		    oos.writeUTF(me.getKey());
		    me.getValue().saveState(oos);
		}

                oos.flush();
		return baos.toByteArray();
	    } catch (Exception e) {
		log.error("get state failed", e);
		// Null means no state; setCurrentState ignores null or empty input.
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
	    while (--cnt >= 0) {
		String name = ois.readUTF();
		// An unknown name creates a manager, so the receiver ends up with every manager the sender
		// wrote.
		getReplicantManager(name).loadState(ois);
	    }
	} catch (Exception e) {
	    log.error("set state failed", e);
	}
    }

    @Override
    public void viewAccepted(View oldView, View newView) {
	Set<String> deadMembers = getDeadMembers(oldView, newView);
	// The managers lock stays held while each manager takes its write lock and notifies listeners.
	synchronized (managers) {
	    for (ReplicantManagerImpl m: managers.values()) {
	        m.removeDeadReplicants(deadMembers);
	    }
	}
    }

    // Retrieves the set of members departed due to failure or voluntary leave
    private Set<String> getDeadMembers(View oldView, View newView) {
	// Example: old view {a, b, c} and new view {a, c} leave {b}; members only in the new view are
	// never included.
	Set<String> set = Utils. <String>newSet();
	for (Endpoint ep: oldView.getMembers()) {
	    set.add(getNodeName(ep));
	}

	for (Endpoint ep: newView.getMembers()) {
	    set.remove(getNodeName(ep));
	}

	return set;
    }
}
