package com.fensalor.cluster;

import com.fensalor.service.ServiceMBean;

/**
 * Management view of the cluster service. The channel settings (ConfigPath, BindAddress,
 * BindPort, InitialHosts, UseP2P, AutoReConnect, RequestTimeout, ClusterName) apply when the
 * service next starts.
 */
public interface ClusterServiceMBean extends ServiceMBean {

    String getClusterName();
    void setClusterName(String name);

    /**
     * This member's name in the cluster; the server name when not set.
     */
    String getServerName();
    void setServerName(String name);

    int getLoadWeight();
    void setLoadWeight(int weight);

    /**
     * The JGroups protocol stack file, relative to the server root.
     */
    String getConfigPath();
    void setConfigPath(String path);

    /**
     * The address the channel binds to (system property jgroups.bind_addr of the stack file).
     */
    String getBindAddress();
    void setBindAddress(String address);

    /**
     * The first port the channel tries (system property jgroups.tcp.start_port).
     */
    int getBindPort();
    void setBindPort(int port);

    /**
     * The members to contact on joining, as host[port],host[port] (system property
     * jgroups.tcpping.initial_hosts).
     */
    String getInitialHosts();
    void setInitialHosts(String hosts);

    boolean isUseP2P();
    void setUseP2P(boolean flag);

    boolean isAutoReConnect();
    void setAutoReConnect(boolean flag);

    /**
     * Milliseconds to wait for the replies of a cluster call.
     */
    long getRequestTimeout();
    void setRequestTimeout(long timeout);

    /**
     * The member this one is paired with by choice, else null.
     */
    String getSlaveServerName();
    void setSlaveServerName(String name);

    /**
     * The member this one is paired with, or null.
     */
    String getPairedServerName();

    /**
     * The addresses of the members of the current view; empty when the service is not running.
     */
    String[] getMembers();
}
