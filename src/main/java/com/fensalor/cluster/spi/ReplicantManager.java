package com.fensalor.cluster.spi;

/**
 * Values that each node of the cluster keeps under a key (one per node), seen by all nodes. A
 * node's values go away when it leaves the cluster.
 */
public interface ReplicantManager<K, V> {

    void registerReplicantListener(ReplicantListener listener);

    void unregisterReplicantListener(ReplicantListener listener);

    /**
     * Sets this node's value for the key, on every member.
     */
    void addReplicant(K key, V value) throws ClusterException;

    /**
     * Removes this node's value for the key, on every member.
     */
    void removeReplicant(Object key) throws ClusterException;

    V getLocalReplicant(Object key);

    /**
     * The values of all nodes for the key, this node's first.
     */
    Object[] getReplicants(Object key);

    /**
     * As getReplicants(Object), in an array of the given type; the array itself when there are none.
     */
    <T> T[] getReplicants(Object key, T[] array);

    int getReplicantCount(Object key);

    /**
     * Whether this node holds a value for the key and is the first live member doing so.
     */
    boolean isMasterReplica(Object key);
}
