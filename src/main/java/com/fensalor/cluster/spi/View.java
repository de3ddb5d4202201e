/*
 * Read-only view of cluster membership: an id, ordered members and a coordinator.
 */
package com.fensalor.cluster.spi;

public interface View {

    long getViewId();

    Endpoint[] getMembers();

    Endpoint getCoordinator();

    int size();

    boolean isMember(Endpoint endpoint);

    int indexOf(Endpoint endpoint);
}
