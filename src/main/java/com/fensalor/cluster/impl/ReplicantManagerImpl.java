/*
 * Tracks, per key, the value this node registers and the values other nodes registered, and tells
 * listeners of each addition and removal. Local changes go first to the ReplicantService, which
 * broadcasts them; the service routes incoming changes from peers to _addReplicant and
 * _removeReplicant, and view changes to removeDeadReplicants. Both maps are guarded by one
 * read/write lock, and except in removeDeadReplicants listeners are called after that lock is
 * released. saveState and loadState carry all replicas during state transfer, with local entries
 * filed under this node's name.
 */
package com.fensalor.cluster.impl;

import com.fensalor.cluster.spi.ClusterException;
import com.fensalor.cluster.spi.ReplicantListener;
import com.fensalor.cluster.spi.ReplicantManager;
import com.fensalor.logging.Logger;
import com.fensalor.util.Utils;
import java.util.concurrent.CopyOnWriteArraySet;
import com.fensalor.util.concurrent.locks.ReadWriteLock;
import com.fensalor.util.concurrent.locks.ReentrantReadWriteLock;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of ReplicantsManager.
 */
class ReplicantManagerImpl<K,V> implements ReplicantManager<K,V> {
    private ReplicantService service;
    private String name;

    /**
     * A copy-on-write set lets listeners register or unregister while a notification loop is
     * iterating.
     */
    private Set<ReplicantListener> listeners = 
	new CopyOnWriteArraySet<ReplicantListener>();

    /**
     * Values this node itself registered, one per key.
     */
    private Map<K,V> localReplicants = Utils.<K,V>newMap();
    /**
     * Key to (node name to value) for replicas held by other nodes; an inner map is removed once
     * empty, so a present key always has at least one entry.
     */
    private Map<K,Map<String,V>> replicants = Utils.<K,Map<String,V>>newMap();

    private ReadWriteLock lock = new ReentrantReadWriteLock();

    private Logger log = Logger.getLogger("cluster.ReplicantManager");

    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    /**
     * Constructor.
     */
    public ReplicantManagerImpl(ReplicantService service, String name) {
	this.service = service;
	this.name = name;
    }

    // Destroy this object
    public void destroy() {
	// Keys are copied first because removeReplicant deletes from localReplicants during the loop;
	// a failure for one key is logged and the remaining keys are still removed.
	for (Object key: new HashSet<Object>(localReplicants.keySet())) {
	    try {
	        removeReplicant(key);
	    } catch (Exception e) {
		log.error("remove failed", e);
	    }
	}
    }

    // Register a listener to be notified when replicas were added or removed
    public void registerReplicantListener(ReplicantListener l) {
	listeners.add(l);
    }

    // Unregister the specified listener
    public void unregisterReplicantListener(ReplicantListener l) {
	listeners.remove(l);
    }

    private void notifyListeners(Object key, String node, 
	Object added, Object removed, boolean local)
    {
	if (listeners.isEmpty()) {
	    return;
	}

	// A single call may report both an addition and a removal; every listener hears of the added
	// value before any hears of the removed one.
	if (added != null) {
	    for (ReplicantListener l: listeners) {
	        l.replicantAdded(key, node, added, local);
	    }
	}

	if (removed != null) {
	    for (ReplicantListener l: listeners) {
	        l.replicantRemoved(key, node, removed, local);
	    }
	}
    }

    public void addReplicant(K key, V value) throws ClusterException {
	// The broadcast happens first: if it throws, the local map is not changed and no listener is
	// told.
	service.addReplicant(name, key, value);

	lock.writeLock().lock();
	try {
	    localReplicants.put(key, value);
	} finally {
	    lock.writeLock().unlock();
	}

	notifyListeners(key, service.getLocalNode(), value, null, true);
    }

    public void removeReplicant(Object key) throws ClusterException {
	if (!localReplicants.containsKey(key)) {
	    return; // non-existing key
	}

	// Same order as addReplicant: peers are told before the local entry is dropped.
	service.removeReplicant(name, key);

	V old = null;
	lock.writeLock().lock();
	try {
	    old = localReplicants.remove(key);
	} finally {
	    lock.writeLock().unlock();
	}

	if (old != null) {
	    notifyListeners(key, service.getLocalNode(), null, old, true);
	}
    }

    public V getLocalReplicant(Object key) {
        lock.readLock().lock();
	try {
	    return localReplicants.get(key);
	} finally {
	    lock.readLock().unlock();
	}
    }

    public Object[] getReplicants(Object key) {
	return getReplicants(key, EMPTY_OBJECT_ARRAY);
    }

    public <T> T[] getReplicants(Object key, T[] array) {
        lock.readLock().lock();
	try {
	    Object local = localReplicants.get(key);
	    Map<String,V> map = replicants.get(key);

	    // Return the specified array itself if no replica
	    // was found for the key
	    if (local == null && map == null) {
		// The caller's array comes back untouched, for example the shared empty array from
		// getReplicants(key).
		return array;
	    }

	    ArrayList<Object> list = new ArrayList<Object>();
	    if (local != null) {
		// The local value, if any, comes first, followed by the other nodes' values in map order.
		list.add(local);
	    }
	    if (map != null) {
		list.addAll(map.values());
	    }

	    return list.toArray(array);
	} finally {
	    lock.readLock().unlock();
	}
    }

    public int getReplicantCount(Object key) {
        lock.readLock().lock();
	try {
	    int cnt = 0;
	    Map<String,V> map = replicants.get(key);
	    if (map != null) {
		cnt = map.size();
	    }

	    // Example: a local value plus entries from two other nodes gives 2 + 1 = 3.
	    return (localReplicants.containsKey(key) ? cnt+1 : cnt);
	} finally {
	    lock.readLock().unlock();
	}
    }

    public boolean isMasterReplica(Object key) {
        lock.readLock().lock();
	try {
	    if (!localReplicants.containsKey(key)) {
	        return false;
	    }

	    // With no other node holding the key, this node is the master.
	    Map<String,V> map = replicants.get(key);
	    if (map == null) {
	        return true;
	    }

	    // The first live node holding a replica is the master
	    String localNode = service.getLocalNode();
	    // Example: view order [n1, local, n2] with a replica on n2 reaches the local node first
	    // and returns true; with a replica on n1 it breaks at n1 and returns false; a view listing
	    // neither also returns false.
	    for (String node: service.getAllNodes()) {
		if (node.equals(localNode)) {
		    return true;
		}
		if (map.containsKey(node)) {
		    break;
		}
	    }

	    return false;
	} finally {
            lock.readLock().unlock();
	}
    }

    // Add a replica (called internally)
    void _addReplicant(K key, String node, V value) {
        lock.writeLock().lock();
	try {
	    _addReplicant(replicants, key, node, value);
	} finally {
	    lock.writeLock().unlock();
	}

	// Listeners get local=false because the value came from another node.
	notifyListeners(key, node, value, null, false);
    }

    /**
     * Shared by the live table and the merge in getAllReplicants; it creates the inner map the
     * first time a key is seen.
     */
    private void _addReplicant(Map<K,Map<String,V>> map, K key, String node, V value) {
	Map<String,V> nodesMap = map.get(key);
	if (nodesMap == null) {
	    nodesMap = Utils.<String,V>newMap();
	    map.put(key, nodesMap);
	}

	nodesMap.put(node, value);
    }

    void _removeReplicant(Object key, String node) {
	V old = null;
        lock.writeLock().lock();
	try {
	    old = _removeReplicant(replicants, key, node);
	} finally {
	    lock.writeLock().unlock();
	}

	// Only a removal that actually found a value is reported.
	if (old != null) {
	    notifyListeners(key, node, null, old, false);
	}
    }

    private V _removeReplicant(Map<K,Map<String,V>> map, Object key, String node) {
	Map<String,V> nodesMap = map.get(key);
	if (nodesMap == null) {
	    return null;
	}
	Object ret = nodesMap.remove(node);
	// Dropping the empty inner map keeps the rule that a present key has at least one replica.
	if (nodesMap.isEmpty()) {
	    map.remove(key);
	}

	return (V) ret;
    }

    void saveState(ObjectOutputStream oos) throws IOException {
	// Merges local and global replicas
	Map<K,Map<String,V>> allReplicants = getAllReplicants();

	// Write the merged replicas to the stream
	oos.writeInt(allReplicants.size());
	// Layout per key: the key object, an int node count, then a UTF node name and value object for
	// each node; loadState reads the same sequence.
	for (Map.Entry<K,Map<String,V>> me: allReplicants.entrySet()) {
	    K key = me.getKey();
	    Map<String,V> map = me.getValue();
	    oos.writeObject(key);
	    oos.writeInt(map.size());
	    for (Map.Entry<String,V> sub: map.entrySet()) {
		oos.writeUTF(sub.getKey());
		oos.writeObject(sub.getValue());
	    }
	}
    }

    void loadState(ObjectInputStream ois) 
	throws IOException, ClassNotFoundException 
    {
	// Local node is excluded to avoid duplicated objects
	String localNode = service.getLocalNode();

	int cnt = ois.readInt();
	while (--cnt >= 0) {
	    K key = (K) ois.readObject();
	    int subcnt = ois.readInt();
	    while (--subcnt >= 0) {
		String node = ois.readUTF();
		V value = (V) ois.readObject();
		// Entries for other nodes go through _addReplicant, so listeners hear of each one as a
		// non-local addition.
		if (!node.equals(localNode)) {
		    _addReplicant(key, node, value);
	        }
	    }
	}
    }

    // Merges local and global replicas
    private Map<K,Map<String,V>> getAllReplicants() {
	// The merge builds new outer and inner maps, so they can be written to the stream after the
	// read lock is released.
	Map<K,Map<String,V>> map = Utils.<K,Map<String,V>>newMap();
        lock.readLock().lock();
	try {
            for (Map.Entry<K,Map<String,V>> me: replicants.entrySet()) {
	        for (Map.Entry<String,V> sub: me.getValue().entrySet()) {
		    _addReplicant(map, me.getKey(), sub.getKey(), sub.getValue());
	        }
	    }

	    String localNode = service.getLocalNode();
	    for (Map.Entry<K,V> me: localReplicants.entrySet()) {
		// Local values are filed under this node's own name, which is how a receiver recognizes
		// and skips them.
		_addReplicant(map, me.getKey(), localNode, me.getValue());
	    }
	} finally {
	    lock.readLock().unlock();
	}

	return map;
    }

    // Remove the objects hosted on the specific set of endpoints
    void removeDeadReplicants(Set<String> deadNodes) {
        lock.writeLock().lock();
	try {
            // An explicit iterator is used because keys left empty are removed during the scan.
            Iterator<K> iter = replicants.keySet().iterator();
            while (iter.hasNext()) {
	        K key = iter.next();
	        Map<String,V> map = replicants.get(key);
		for (String node: deadNodes) {
		    V old = map.remove(node);
		    if (old != null) {
			// Unlike the other paths, listeners here run while the write lock is held.
			notifyListeners(key, node, null, old, false);
		    }
	        }
		if (map.isEmpty()) {
		    iter.remove();
		}
	    }
	} finally {
	    lock.writeLock().unlock();
	}
    }
}
