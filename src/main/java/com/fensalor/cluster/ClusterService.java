/*
 * Runs this server's cluster membership as a managed service. startService checks that the stack
 * file exists, exports the bind address, start port and initial hosts as JGroups system
 * properties, then builds and initialises a ClusterManagerImpl from the current attributes;
 * stopService takes it out of the field and stops it. The manager field is the only running state,
 * and the methods that call into the manager read it once into a local, so a concurrent stop
 * cannot null it between a check and a call. Each setter keeps the new value and sends an
 * attribute change notification with the old and new values; only ServerName and SlaveServerName
 * also reach a running manager.
 */
package com.fensalor.cluster;

import com.fensalor.cluster.impl.ClusterManagerImpl;
import com.fensalor.cluster.spi.ClusterException;
import com.fensalor.cluster.spi.ClusterManager;
import com.fensalor.cluster.spi.Endpoint;
import com.fensalor.server.Config;
import com.fensalor.service.Service;

import java.io.File;
import java.io.FileNotFoundException;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.ObjectName;

/**
 * Clustering: joins this server to the cluster named ClusterName through a JGroups channel built
 * on the protocol stack file ConfigPath, and gives the other services its cluster manager.
 * Clustering is off when the service is not configured.
 */
public class ClusterService extends Service implements ClusterServiceMBean {

    public static final String SERVICE_NAME = "Cluster";
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    private String clusterName = "FensalorCluster";
    /**
     * Null means Config.getServerName() is used when the service starts.
     */
    private String serverName = null;
    private int loadWeight = 100;
    private String configPath = "config/jgroups.xml";
    private String bindAddress = null;
    /**
     * Zero leaves the start port to the stack file; only a positive value is exported.
     */
    private int bindPort = 0;
    private String initialHosts = null;
    private boolean useP2P = true;
    private boolean autoReConnect = true;
    /**
     * Milliseconds: 60000 is one minute.
     */
    private long requestTimeout = 60000L;
    /**
     * Null means no pairing has been chosen.
     */
    private String slaveServerName = null;

    /**
     * Null whenever the service is not running, including after a failed init.
     */
    private ClusterManagerImpl manager;

    public ClusterService() {
        super(SERVICE_NAME);
    }

    /**
     * The name offered at registration is ignored, so the service always registers under
     * OBJECT_NAME, the name getInstance looks it up by.
     */
    protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
        return OBJECT_NAME;
    }

    /**
     * The configured cluster service, or null when clustering is off.
     */
    public static ClusterService getInstance() {
        return (ClusterService) Config.getService(OBJECT_NAME);
    }

    /**
     * The cluster manager of the running cluster service, or null.
     */
    public static ClusterManager getClusterManager() {
        ClusterService service = getInstance();
        // Null both when the service is not configured and when it is configured but stopped.
        return service == null ? null : service.manager;
    }

    protected void startService() throws Exception {
        // A missing stack file fails the start before any system property is set or any manager is
        // made.
        File file = Config.getFile(configPath);
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        // The stack file takes its address and ports from these properties.
        if (bindAddress != null) {
            // System properties are JVM-wide and nothing here clears them: setting BindAddress
            // back to null leaves the value of an earlier start in place.
            System.setProperty("jgroups.bind_addr", bindAddress);
        }
        if (bindPort > 0) {
            System.setProperty("jgroups.tcp.start_port", String.valueOf(bindPort));
        }
        if (initialHosts != null) {
            System.setProperty("jgroups.tcpping.initial_hosts", initialHosts);
        }

        // The attributes are copied at start, so later changes to ClusterName, UseP2P,
        // AutoReConnect or RequestTimeout take effect only on the next start.
        ClusterManagerImpl mgr = new ClusterManagerImpl(clusterName);
        mgr.setServerName(serverName != null ? serverName : Config.getServerName());
        mgr.setUseP2P(useP2P);
        mgr.setAutoReConnect(autoReConnect);
        mgr.setRequestTimeout(requestTimeout);
        mgr.setSlaveServerName(slaveServerName);
        // Assigned before init, so getClusterManager, getMembers and the setters already reach the
        // manager while init runs.
        manager = mgr;
        try {
            mgr.init(this, file);
        } catch (ClusterException ex) {
            // The field is cleared first, then the half-started manager is stopped and the
            // exception rethrown so the service start fails.
            manager = null;
            mgr.clusterStop();
            throw ex;
        }
    }

    protected void stopService() throws Exception {
        ClusterManagerImpl mgr = manager;
        // Cleared before clusterStop so callers stop getting the manager while it shuts down; a
        // second stop finds null and does nothing.
        manager = null;
        if (mgr != null) {
            mgr.clusterStop();
        }
    }

    /**
     * Sends the cluster manager's notice of a changed membership or pairing to the listeners of
     * this MBean.
     */
    public void sendMemberChangedNotification(Notification notification) {
        sendNotification(notification);
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String name) {
        String old = this.clusterName;
        this.clusterName = name;
        sendAttributeChangeNotification("ClusterName", "java.lang.String", old, name);
    }

    public String getServerName() {
        return serverName;
    }

    /**
     * While running, the new name is announced to the other members.
     */
    public void setServerName(String name) {
        String old = this.serverName;
        this.serverName = name;
        ClusterManagerImpl mgr = manager;
        // Example: with a running manager named node1, setting node2 announces it; setting node1
        // again or null changes only the field and sends the notification. A failed announcement
        // is logged and the new name is still kept.
        if (mgr != null && name != null && !name.equals(mgr.getServerName())) {
            try {
                mgr.distributeMemberNameChanged(name);
            } catch (ClusterException ex) {
                log.error("member name change failed", ex);
            }
        }
        sendAttributeChangeNotification("ServerName", "java.lang.String", old, name);
    }

    public int getLoadWeight() {
        return loadWeight;
    }

    public void setLoadWeight(int weight) {
        int old = this.loadWeight;
        this.loadWeight = weight;
        sendAttributeChangeNotification("LoadWeight", "java.lang.Integer",
                                        Integer.valueOf(old), Integer.valueOf(weight));
    }

    public String getConfigPath() {
        return configPath;
    }

    public void setConfigPath(String path) {
        String old = this.configPath;
        this.configPath = path;
        sendAttributeChangeNotification("ConfigPath", "java.lang.String", old, path);
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public void setBindAddress(String address) {
        String old = this.bindAddress;
        this.bindAddress = address;
        sendAttributeChangeNotification("BindAddress", "java.lang.String", old, address);
    }

    public int getBindPort() {
        return bindPort;
    }

    public void setBindPort(int port) {
        int old = this.bindPort;
        this.bindPort = port;
        sendAttributeChangeNotification("BindPort", "java.lang.Integer",
                                        Integer.valueOf(old), Integer.valueOf(port));
    }

    public String getInitialHosts() {
        return initialHosts;
    }

    public void setInitialHosts(String hosts) {
        String old = this.initialHosts;
        this.initialHosts = hosts;
        sendAttributeChangeNotification("InitialHosts", "java.lang.String", old, hosts);
    }

    public boolean isUseP2P() {
        return useP2P;
    }

    public void setUseP2P(boolean flag) {
        boolean old = this.useP2P;
        this.useP2P = flag;
        sendAttributeChangeNotification("UseP2P", "java.lang.Boolean",
                                        Boolean.valueOf(old), Boolean.valueOf(flag));
    }

    public boolean isAutoReConnect() {
        return autoReConnect;
    }

    public void setAutoReConnect(boolean flag) {
        boolean old = this.autoReConnect;
        this.autoReConnect = flag;
        sendAttributeChangeNotification("AutoReConnect", "java.lang.Boolean",
                                        Boolean.valueOf(old), Boolean.valueOf(flag));
    }

    public long getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(long timeout) {
        long old = this.requestTimeout;
        this.requestTimeout = timeout;
        sendAttributeChangeNotification("RequestTimeout", "java.lang.Long",
                                        Long.valueOf(old), Long.valueOf(timeout));
    }

    public String getSlaveServerName() {
        return slaveServerName;
    }

    /**
     * Called by the cluster manager when the pairing is set for the whole cluster, so that the
     * choice is kept in the configuration.
     */
    public void setSlaveServerName(String name) {
        String old = this.slaveServerName;
        this.slaveServerName = name;
        ClusterManagerImpl mgr = manager;
        if (mgr != null) {
            // Null is forwarded as well, so the running manager always holds the same choice as
            // the attribute.
            mgr.setSlaveServerName(name);
        }
        sendAttributeChangeNotification("SlaveServerName", "java.lang.String", old, name);
    }

    public String getPairedServerName() {
        ClusterManagerImpl mgr = manager;
        return mgr == null ? null : mgr.getPairedServerName();
    }

    public String[] getMembers() {
        ClusterManagerImpl mgr = manager;
        // Returns an empty array, not null, while stopped or before the first view.
        if (mgr == null || mgr.getView() == null) {
            return new String[0];
        }
        Endpoint[] members = mgr.getView().getMembers();
        String[] names = new String[members.length];
        for (int i = 0; i < members.length; i++) {
            // Each entry is the endpoint's toString form.
            names[i] = members[i].toString();
        }
        return names;
    }
}
