package com.fensalor.cluster.spi;

/**
 * Told of each replicant added to or removed from a ReplicantManager, on this node (local) or on
 * the named other node.
 */
public interface ReplicantListener {

    void replicantAdded(Object key, String node, Object value, boolean local);

    void replicantRemoved(Object key, String node, Object value, boolean local);
}
