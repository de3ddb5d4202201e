/*
 * Contract of a cluster service: local and named endpoints, the current membership view,
 * registration of membership listeners, state-transfer and RPC handlers, calls to every member or
 * to a single endpoint, and named distributed maps and replicant managers. Handlers are keyed by
 * an owner or service name, and calls name that service plus a method, arguments and parameter
 * types.
 */
package com.fensalor.cluster.spi;

import java.util.Map;

public interface ClusterManager {

    String getClusterName();

    Endpoint getLocalEndpoint();

    //get the user specified binding address endpoint
    Endpoint getBindEndpoint();

    String getServerName();

    String getPairedServerName();
    
    Endpoint getEndpoint(String name);

    boolean isUseP2P();
    
    void setUseP2P(boolean flag);

    View getView();

    void registerMembershipListener(MembershipListener membershipListener);

    void unregisterMembershipListener(MembershipListener membershipListener);

    void registerStateTransferHandler(String owner, StateTransferHandler handler);

    void unregisterStateTransferHandler(String owner, StateTransferHandler handler);

    void registerRPCHandler(String serviceName, Object handler);

    void unregisterRPCHandler(String serviceName, Object handler);

    /**
     * Targets the whole cluster and returns an array of results, one per answering call.
     */
    Object[] invokeCluster
    (String serviceName, String method, Object[] args, Class[] parameterTypes, CallMode mode, boolean isLocal)throws ClusterException;

    /**
     * Same kind of call, but aimed at one endpoint and returning a single result.
     */
    Object invoke(Endpoint endpoint, String serviceName, String method,
                  Object[] args, Class[] parameterTypes, CallMode mode) throws ClusterException;

    <K, V> Map<K, V> getDistributedState(String name);

    <K, V> Map<K, V> getDistributedState(String name, CallMode mode);

    <K, V> ReplicantManager<K, V> getReplicantManager(String name);

    Object[] invokeSessionCluster
    (String serviceName, String method, Object[] args, Class[] parameterTypes, CallMode mode, boolean isLocal)throws ClusterException;

    void distributeMemberNameChanged(String memberName) throws ClusterException;
}
