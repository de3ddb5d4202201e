/*
 * Keeps the domain's server and cluster configuration in memory and pushes cluster settings to
 * member servers over JMX. On start, an admin server (one with no admin URL property) loads
 * servers.xml into the servers and clusters maps, alongside an entry for itself. A managed server
 * instead connects to the admin server and calls its validate operation to announce that it is
 * joining. Cluster membership changes become register, unregister and setAttributes calls against
 * each target's service manager, through JMX connectors cached per server name. On stop, the maps
 * are written back to servers.xml, the cached connectors are closed, and a managed server
 * announces that it is leaving.
 */
package com.fensalor.domain;

import com.fensalor.net.Muxer;
import com.fensalor.net.PING;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeMBeanException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * 集群domain管理多个集群的配置信息和集群操作.
 */
public class DomainService extends com.fensalor.service.Service 
                           implements DomainServiceMBean {
    /**
     * Service name.
     */
    static public final String SERVICE_NAME = "Domain";

    /**
     * Object name.
     */
    static public final ObjectName OBJECT_NAME = 
        createServiceName(SERVICE_NAME);

    /**
     * Resolved once, when the class loads, against the server root; loadConfig reads this file and
     * saveConfig overwrites it.
     */
    private static final File serversFile = 
        new File(Config.getServerRoot(), "servers.xml");

    /**
     * Starts true and is set to false by initService when a non-blank admin URL is configured. It
     * gates loading, saving and the join/leave announcements.
     */
    private boolean adminRole = true;
    private String  adminUrl  = null;
    /**
     * Receives the server name that the admin server's validate returns during join or leave.
     */
    private String  name      = null;
    /**
     * Keyed by server name and filled by loadConfig, addServer and addServers. Every per-target
     * operation first resolves its target name here.
     */
    private Map<String, ServerConfig>  servers    = Utils.newMap();
    /**
     * Keyed by cluster name. removeClusterMember drops a cluster once its Members attribute
     * becomes empty.
     */
    private Map<String, ClusterConfig> clusters   = Utils.newMap();
    /**
     * Holds one open connector per remote server name. Admin-role servers never get an entry
     * because the local MBeanServer is used for them. closeConnection empties the cache.
     */
    private Map<String, JMXConnector>  connectors = Utils.newMap();

    /**
     * Service manager MBean on each target; createService, unregisterService, isRegistered and
     * saveConfig are invoked on it.
     */
    private static final String srvMgrName ="DefaultDomain:type=ServiceManager";

    public DomainService() {
        super(SERVICE_NAME);
    }

    /**
     * Returns an instance of domain service.
     *
     * @return The instance of domain service.
     */
    public static DomainService getInstance() {
        // Looks the service up in Config by OBJECT_NAME and casts it, so the cast fails if
        // something else is registered under that name.
        return (DomainService)Config.getService(OBJECT_NAME);
    }

    /**
     * A managed server returns at once, so its servers map stays empty unless servers are added
     * later.
     */
    private void loadConfig(File configFile) throws DomainCoreException {
        if (!adminRole) {
            return ;
        }
        // The local server's entry is built from the server-name property and the Muxer's bound
        // address and port, so it exists even when there is no config file.
        ServerConfig serverInfo = new ServerConfig();
        DomainCoreException dce = null;

        Muxer muxer = Muxer.getMuxer();
        String serverName = System.getProperty("com.fensalor.server.name");

        serverInfo.setAdminRole(true);
        serverInfo.setName(System.getProperty("com.fensalor.server.name"));
        serverInfo.addAttribute("Address", muxer.getAddress());
        serverInfo.addAttribute("Port", String.valueOf(muxer.getPort()));

        // This entry goes in before parsing, so a file entry with the same name replaces it.
        servers.put(serverName, serverInfo);

        ServerConfigParser scp = new ServerConfigParser();

        // A missing file, or a directory at that path, is not an error; only the local entry is
        // then present.
        if (configFile.exists() && !configFile.isDirectory()) {
            // Any parse or URL failure is rethrown as DomainCoreException carrying only the
            // message; the local entry is already in the map at that point.
            try {
                scp.parse(configFile.toURL());
            } catch (ScanException se) {
                throw new DomainCoreException(se.getMessage());
            } catch (MalformedURLException me) {
                throw new DomainCoreException(me.getMessage());
            } catch (IOException ie) {
                throw new DomainCoreException(ie.getMessage());
            }
            List serversList = scp.getServerList();
            for (Iterator it = serversList.iterator(); it.hasNext();) {
                ServerConfig remoteServerInfo = (ServerConfig)it.next();
                // Names that repeat in the file collapse to the last entry read; the same holds
                // for clusters below.
                servers.put(remoteServerInfo.getName(), remoteServerInfo);
            }

            List clustersList = scp.getClusterList();
            for (Iterator it = clustersList.iterator(); it.hasNext();) {
                ClusterConfig clusterInfo = (ClusterConfig)it.next();
                clusters.put(clusterInfo.getName(), clusterInfo);
            }
        }
    }

    /**
     * Rewrites the whole file from the current maps; a managed server writes nothing.
     */
    private void saveConfig() throws IOException {
        if (!adminRole) {
            return ;
        }
        FileWriter oFileWriter = new FileWriter(serversFile);
        XmlWriter  writer      = new XmlWriter(oFileWriter);
        try {

        // The XML has a CONFIG root element containing a SERVERS section and a CLUSTERS section;
        // each entry serialises itself through writeXml.
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        writer.writeln();
        writer.writeStartTag("CONFIG");
        //servers
        writer.writeStartTag("SERVERS");
        for (Iterator it = servers.values().iterator(); it.hasNext();) {
            ServerConfig s = (ServerConfig)it.next();
            s.writeXml(writer);
        }
        writer.writeEndTag("SERVERS");
        //clusters
        writer.writeStartTag("CLUSTERS");
        for (Iterator it = clusters.values().iterator(); it.hasNext();) {
            ClusterConfig s = (ClusterConfig)it.next();
            s.writeXml(writer);
        }
        writer.writeEndTag("CLUSTERS");
        writer.writeEndTag("CONFIG");
        } finally {
            // The nested finally closes the underlying FileWriter even if closing the XmlWriter
            // throws.
            try {
                writer.close();
            } finally {
                oFileWriter.close();
            }
        }
    }

    /**
     * Initializes the service. A non-empty admin URL makes this
     * server a managed server.
     */
    protected void initService() throws Exception {
        adminUrl  = System.getProperty("com.fensalor.admin.url");
        // Whitespace-only values count as absent: " " trims to "", so the server stays in the
        // admin role.
        if (adminUrl != null && !adminUrl.trim().equals("")) {
            adminRole = false;
        }
        // servicePriority is inherited from Service; "N" becomes the default only when nothing has
        // set it.
        if (servicePriority == null) {
            servicePriority = "N";
        }
    }

    /**
     * Starts the service. A managed server joins the domain.
     */
    protected void startService() throws Exception {
        // Runs before joining. For a managed server this returns immediately because adminRole was
        // cleared in initService.
        loadConfig(serversFile);

        if (!adminRole) {
            System.out.println("********************************************");
            System.out.println("The server started with managed server.");
            System.out.println("Admin URL = " + adminUrl.split(" ")[0]);
            System.out.println("********************************************");
        }
        if(!adminRole){
            // Any failure to reach or be accepted by the admin server propagates out of
            // startService.
            joinDomain();
        }	
    }
    
    /**
     * Stops the service. A managed server leaves the domain.
     */
    protected void stopService() throws Exception {
        // Saving has to come before servers.clear(); otherwise an empty SERVERS section would be
        // written. The clusters map is left as it is.
        saveConfig();
        servers.clear();
        // Only cached connectors are closed here; leaveDomain opens and closes its own connection.
        closeConnection();

        if (!adminRole) {
            leaveDomain();
        }
    }
	
    protected ObjectName getObjectName(MBeanServer mBeanServer, 
                                       ObjectName name) throws Exception {
        // Returns the fixed name whatever name was requested, so the service always registers as
        // Domain.
        return OBJECT_NAME;
    }
	
    public Object invoke(ObjectName oname, String subject, Object[] options,
                         String[] signatures, String[] targets) 
                         throws DomainCoreException {
        // One result slot per target, in target order; an empty targets array yields an empty
        // array.
        Object[] result = new Object[targets.length];
        Object obj = null;

        try {
            // Targets are called one after another, and the first failure ends the loop; calls
            // already made on earlier targets stay done.
            for (int i = 0; i < targets.length; i++) {
                MBeanServerConnection mServer = getMBeanServerConnection(targets[i]);
                result[i] = mServer.invoke(oname, subject, options, signatures);
            }
            return (result);
        } catch (DomainCoreException e) {
            throw e;
        } catch (Throwable t) {
            // Any non-domain failure, including JMX and connection errors, is wrapped with its
            // cause.
            throw new DomainCoreException("DomaniCoreException thrown trying to invoke setAttributes ",t);
        }
    }

    public Object setAttributes(String subject, String attrsName, 
                                String[] attrs, Locale locale, String[] targets) 
                                throws DomainCoreException {
        Object[] result = new Object[targets.length];
        Object obj = null;
        ObjectName oname = null;

        try {
            for (int i = 0; i < targets.length; i++) {
                MBeanServerConnection mServer = getMBeanServerConnection(targets[i]);
                // The admin service is looked up in this server's own MBean server. The name it
                // finds is then invoked on the target's connection with a four-argument "handle"
                // signature.
                oname = new ObjectName("fensalor:name=admin,j2eeType=Service");
	
                Set sets = getMBeanServer().queryNames(oname,null);
                Iterator iter = sets.iterator();

                if (iter.hasNext()) {
                    result[i] = mServer.invoke((ObjectName)iter.next(), "handle",
                                new Object[]{subject, attrsName, attrs, locale},
                                new String[]{String.class.getName(), String.class.getName(),
                                String[].class.getName(),Locale.class.getName()});
                } else {
                    // Raised inside the try but passed through unchanged by the
                    // DomainCoreException catch below.
                    throw new DomainCoreException("The admin service hasn't been installed.");
                }
            }
            return (result);
        } catch (DomainCoreException e) {
            throw e;
        } catch (Throwable t) {
            throw new DomainCoreException("DomaniCoreException thrown trying to invoke ",t);
        }
    }

    /**
     * Each call refreshes the started flag on the shared ServerConfig objects, and the returned
     * list holds those same instances.
     */
    public List listAllServers() throws DomainCoreException {
        List<ServerConfig> serverlist = Utils.newList();
        ServerConfig info = null;

        for (Iterator it = servers.values().iterator(); it.hasNext();) {
            info = (ServerConfig)it.next();
            if (info.isAdminRole()) {
                // The admin entry is reported as started without a reachability check; every other
                // entry is probed, one after another.
                info.setStarted(true);
            } else {
                info.setStarted(isStarted(info.getName()));
            }
            serverlist.add(info);
        }
        return (serverlist);
    }

    public synchronized void addServer(ServerConfig server) throws DomainCoreException {
        // A duplicate name is rejected and the existing entry is kept.
        if (!servers.containsKey(server.getName())) {
            servers.put(server.getName(), server);
        } else {
            throw new DomainCoreException("the server already exists", server.getName());
        }
    }

    public synchronized void addServers(List targets) throws DomainCoreException {
        //Checks servers, all servers should be added.
        if (!(targets instanceof ArrayList)) {
            throw new DomainCoreException("Targets should be ArrayList");
        }
        for (Iterator it = targets.iterator(); it.hasNext();) {
            Object target = it.next();
            if (!(target instanceof ServerConfig)) {
                throw new DomainCoreException("Target should be ServerConfig");
            }
            ServerConfig config = (ServerConfig)target;
            if (servers.containsKey(config.getName())) {
                throw new DomainCoreException("the server already exists.",
                                              config.getName());
            }
        }
        //servers has been added.
        for (Iterator it = targets.iterator(); it.hasNext();) {
            ServerConfig config = (ServerConfig)it.next();
            servers.put(config.getName(), config);
        }
    }

    public synchronized void removeServer(String serverName) 
                                          throws DomainCoreException {
        // Checks run in this order: the server exists, it is not the admin entry, and it belongs
        // to no cluster. Only then is it removed. Its cached connector, if any, stays open.
        if (!servers.containsKey(serverName)) {
            throw new DomainCoreException("the server could not be found.", serverName);
        }
        if (servers.get(serverName).isAdminRole()) {
            throw new DomainCoreException("The admin server could not be removed.");
        }
        for (Iterator it = clusters.values().iterator(); it.hasNext();) {
            ClusterConfig cluster = (ClusterConfig)it.next();
            if (cluster.containMember(serverName)) {
                throw new DomainCoreException("The server exists in one cluster,"
                        + "please remove the server from the cluster firstly.",
                        serverName);
            }
        }
        servers.remove(serverName);
    }

    public String validate(List addresses, int port, String signal) 
                           throws DomainCoreException {
        String  server = null;
        ServerConfig config = null;
        DomainNotification notification = null;

        // The admin side of the join/leave handshake. The first configured server whose Port
        // equals the given port and whose mapped Address is in the caller's list is chosen.
        for (Iterator it = servers.values().iterator(); it.hasNext();) {
            config = (ServerConfig)it.next();
            if (config.getAttribute("Port").equals(String.valueOf(port))
                    && addresses.contains(getWrapperAddress(config.getAttribute("Address")))) {
                server = config.getName();
                break;
            }
        }
        if (server == null) {
            throw new DomainCoreException("The managed server could be trusted.");
        } else {
            // "domain.join" becomes a "domain.start" notification and "domain.leave" becomes
            // "domain.stop", each naming the matched server.
            if (signal.equals("domain.join")) {
                notification = new DomainNotification("domain.start", server, this);
            } else if (signal.equals("domain.leave")) {
                notification = new DomainNotification("domain.stop", server, this);
            }
        }
        sendNotification(notification);
        // The matched name goes back to the managed server, which stores it in its name field.
        return server;
    }

    private void sendNotification2Domain(String signal) throws Exception {
        String domainUrl = null;
        String domainAddress = null;
        // Used as the password when the URL has no "-p {password}" part.
        String domainPassword = "admin";
        int    domainPort =  -1;

        JMXConnector connector = null;

        if (!adminUrl.startsWith("iiop://")) {
            throw new DomainCoreException("Admin URL format should be "
                    + "\"iiop://{host}:{port} -p {password}\".");
        }

        String[] domainPara = adminUrl.split(" ");
        domainPara[0] = domainPara[0].substring(7) ;
        // Exactly one colon is required, so an address containing more colons is rejected. A
        // non-numeric port throws NumberFormatException on the next lines.
        if (domainPara[0].split(":").length != 2) {
            throw new DomainCoreException("Admin URL format should be "
                    + "\"iiop://{host}:{port} -p {password}\".");
        }
        domainAddress = domainPara[0].split(":")[0];
        domainPort = Integer.valueOf(domainPara[0].split(":")[1]).intValue();
        if ((domainPara.length == 3) && domainPara[1].equals("-p")) {
            domainPassword = domainPara[2];
        }

        // On leave, an unreachable admin server is skipped silently so shutdown can continue. On
        // join there is no probe, and a failed connect surfaces as the message below.
        if (signal.equals("domain.leave")) {
            if (!isStarted(domainAddress, domainPort)) {
                return;
            }
        }

        try {
            Map param = new HashMap();
            // The user name is always "admin"; only the password comes from the URL.
            param.put(JMXConnector.CREDENTIALS,
                      new String[]{"admin", domainPassword});
            connector = JMXConnectorFactory.connect(
                        new JMXServiceURL(ServerConfig.getJMXServiceURL(domainAddress, domainPort)), param);

            MBeanServerConnection remoteServer = connector.getMBeanServerConnection();
            // Calls validate on the admin server's Domain MBean, sending this server's announced
            // addresses and Muxer port.
            name = (String)remoteServer.invoke(OBJECT_NAME, "validate",
                    new Object[] {getWrapperAddresses(Muxer.getMuxer().getAddress()),
                                  Muxer.getMuxer().getPort(),signal},
                    new String[]{List.class.getName(),int.class.getName(),
                                 String.class.getName()});
        } catch (IOException ie) {
            // Any I/O failure, including a refused connection, is reported as the admin server not
            // running.
            throw new DomainCoreException("Failed to connect admin server. " +
                      "Please start admin server firstly.");
        } catch (InstanceNotFoundException ie) {
            throw ie;
        } catch (MBeanException me) {
            // The three JMX wrappers are unwrapped so the caller sees the admin-side exception,
            // such as validate's DomainCoreException.
            throw me.getTargetException();
        } catch (ReflectionException me) {
            throw me.getTargetException();
        } catch (RuntimeMBeanException rme) {
            throw rme.getTargetException();
        } finally {
            // This connector is never cached; it is closed on every path, and an error on close is
            // ignored.
            if (connector != null) {
                try {
                    connector.close();
                } catch (IOException ie) {}
            }
        }
    }

    private void joinDomain() throws Exception {
        sendNotification2Domain("domain.join");
    }
    private void leaveDomain() throws Exception {
        sendNotification2Domain("domain.leave");
    }

    private String getWrapperAddress(String address) {
        String add = null;
        if (address.equals("127.0.0.1") || address.equals("localhost")) {
            try {
                add = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException ex) {
            }
        } else {
            add = address;
        }
        return add;
    }

    private List getWrapperAddresses(String address) {
        List<String> wrapAddresses = Utils.newList();
        UnknownHostException ex = null;
        try {
            String hostname = InetAddress.getLocalHost().getHostName();
            if (address == null) {
                // With no address, every IP resolved for the host name is sent, followed by the
                // name itself.
                InetAddress[] addresses = InetAddress.getAllByName(hostname);
                for (int i = 0; i < addresses.length; i++) {
                    wrapAddresses.add(addresses[i].getHostAddress());
                }
                wrapAddresses.add(hostname);
            } else if (address.equals("127.0.0.1") || address.equals("localhost")) {
                wrapAddresses.add(hostname);
            } else {
                wrapAddresses.add(address);
                wrapAddresses.add(hostname);
            }
        } catch (UnknownHostException e) {
            // A lookup failure is swallowed, and whatever was added so far is returned, possibly
            // an empty list.
            ex = e;
        }
        return wrapAddresses;
    }

    public List listAllClusters() throws DomainCoreException {
        // A new list of the same ClusterConfig instances, so callers can change the stored configs
        // through it.
        List<ClusterConfig> clusterList = Utils.newList();
        
        for (Iterator it = clusters.values().iterator(); it.hasNext();) {
            clusterList.add((ClusterConfig)it.next());
        }
        return (clusterList);
    }

    public void addClusterMember(String clusterName, String serverName) 
                                 throws DomainCoreException {
        ClusterConfig cluster = null;
        DomainCoreException ex = null;

        // The server must be configured. A cluster that does not exist yet is created in memory
        // with Cluster="true".
        if (!servers.containsKey(serverName)) {
            throw new DomainCoreException("the server could not be found.", serverName);
        }

        if (!clusters.containsKey(clusterName)) {
            cluster = new ClusterConfig();
            cluster.addAttribute("Cluster", "true");
            cluster.setName(clusterName);
        } else {
            cluster = clusters.get(clusterName);
        }

        // A duplicate member is rejected before any remote call is made.
        if (cluster.containMember(serverName)) {
            throw new DomainCoreException("the server already exists in the cluster.", serverName);
        }
        //fensalor:name=Cluster,j2eeType=Service
        AttributeList attrList = new AttributeList();
        // Four groups of settings are pushed to the new member only, each group to its own service
        // on that member. An existing cluster supplies its stored values; a new cluster has only
        // Cluster set here.
        String attrValue = cluster.getAttribute("Cluster");
        attrList.add(new Attribute("Cluster", attrValue));

        String nodeName = cluster.getName();
        attrList.add(new Attribute("ClusterName", nodeName));

        String weight = cluster.getAttribute("LoadWeigth");
        attrList.add(new Attribute("LoadWeigth", weight));
        // Cluster="true" makes handleCluster register the cluster service on the member;
        // ClusterName and LoadWeigth are then set on it as plain attributes.
        handleCluster(clusterName, attrList, new String[]{serverName});

        attrList = null;
        attrList = new AttributeList();
        attrValue = cluster.getAttribute("Distributable");
        attrList.add(new Attribute("Distributable", attrValue));

        attrValue = cluster.getAttribute("Replicable");
        attrList.add(new Attribute("Replicable", attrValue));
        // The session service is never registered here; its two attributes are set only if that
        // service is already registered on the member.
        handleSessionCluster(clusterName, attrList, new String[]{serverName});

        attrList = null;
        attrList = new AttributeList();
        attrValue = cluster.getAttribute("JNDI.Cluster");
        attrList.add(new Attribute("JNDI.Cluster", attrValue));
        // Only JNDI.Cluster is acted on, and it registers the naming service on the member.
        handleJNDICluster(clusterName, attrList, new String[]{serverName});

        attrList = null;
        attrList = new AttributeList();
        attrValue = cluster.getAttribute("JNDI.Discovery.Cluster");
        attrList.add(new Attribute("JNDI.Discovery.Cluster", attrValue));
        attrValue = cluster.getAttribute("GroupAddress");
        attrList.add(new Attribute("GroupAddress", attrValue));
        attrValue = cluster.getAttribute("GroupPort");
        attrList.add(new Attribute("GroupPort", attrValue));
        // JNDI.Discovery.Cluster controls registration of the discovery service; GroupAddress and
        // GroupPort are then set on it.
        handleJNDIDiscoveryCluseter(clusterName, attrList, new String[]{serverName});

        attrList = null;
        // Membership is recorded only after all four pushes succeed. If one fails, the map is
        // unchanged, but the services already changed on the member stay changed. The put stores a
        // newly created cluster.
        cluster.addMember(serverName);
        clusters.put(clusterName, cluster);
    }

    public void removeClusterMember(String clusterName, String serverName)
                             throws DomainCoreException {
        ArrayList attrList = null;
        DomainCoreException ex = null;
        ClusterConfig cluster = null;

        if (!servers.containsKey(serverName)) {
            throw new DomainCoreException("the server could not be found.", serverName);
        }
        // Checks run in this order: the server exists, the cluster exists, and the server is a
        // member.
        cluster = clusters.get(clusterName);

        if (cluster == null) {
            throw new DomainCoreException("the cluster could not be found.", clusterName);
        }
        if (!cluster.containMember(serverName)) {
            throw new DomainCoreException("the server could not found in the cluster.", serverName);
        }
        AttributeList attrs = new AttributeList();
        // Boolean false makes handleCluster unregister the cluster service from this member; the
        // same pattern follows for naming and discovery.
        attrs.add(new Attribute("Cluster",Boolean.valueOf(false)));
        handleCluster(clusterName,attrs, new String[]{serverName});

        attrs = null;
        attrs = new AttributeList();
        // The session handler has no unregister step, so this is a plain attribute write, skipped
        // if the session service is not registered on the member.
        attrs.add(new Attribute("Distributable",Boolean.valueOf(false)));
        handleSessionCluster(clusterName,attrs, new String[]{serverName});

        attrs = null;
        attrs = new AttributeList();
        attrs.add(new Attribute("JNDI.Cluster",Boolean.valueOf(false)));
        handleJNDICluster(clusterName,attrs, new String[]{serverName});

        attrs = null;
        attrs = new AttributeList();
        attrs.add(new Attribute("JNDI.Discovery.Cluster",Boolean.valueOf(false)));
        handleJNDIDiscoveryCluseter(clusterName,attrs, new String[]{serverName});

        attrs = null;
        cluster.removeMember(serverName);
        // An empty Members string drops the cluster; otherwise the updated config is stored again.
        if (cluster.getAttribute("Members").length() == 0) {
            clusters.remove(cluster.getName());
        } else {
             clusters.put(cluster.getName(), cluster);
        }
    }
	
    public void handleCluster(String clusterName, AttributeList attrs, 
                              String[] targets) throws DomainCoreException {
        String serviceName = "fensalor:name=Cluster,j2eeType=Service";
        String handler     = "com.fensalor.cluster.ClusterService";
        DomainCoreException dce = null;
        AttributeList newAttrs = new AttributeList();
        String[] members = null;

        // With null targets, the named cluster must exist and all its current members are used.
        // Explicit targets are used as given, without checking the cluster.
        if (targets == null) {
            if (!clusters.containsKey(clusterName)) {
                throw new DomainCoreException("the cluster could not be found.", clusterName);
            } else {
                members = clusters.get(clusterName).getClusterMembers();
            }
        } else {
            members = targets;
        }
        try {
            ObjectName oname = null;
            for (int i = 0; i < attrs.size(); i++) {
                Attribute attr = (Attribute)attrs.get(i);
                // The Cluster attribute drives registration and is not forwarded; every other
                // attribute is collected and set afterwards.
                if(attr.getName().equals("Cluster")) {
                    boolean field;
                    if (attr.getValue() instanceof Boolean) {
                        field = ((Boolean)attr.getValue()).booleanValue();
                    } else {
                        // Boolean.valueOf reads "true" in any letter case as true, and everything
                        // else, including null, as false.
                        field = Boolean.valueOf((String)attr.getValue()).booleanValue();
                    }
                    if (field) {
                        //registerService
                        for (String s: members) {
                            registerService(s, handler, serviceName);
                        }
                    } else {
                        //unregisterService
                        for (String s:members) {
                            unregisterService(s, serviceName);
                        }
                    }
                } else {
                    newAttrs.add(attr);
                }
            }
            // Attributes are set after registration so they reach a service that was just created.
            // After unregistration, setCluseterAttributes finds the service missing and does
            // nothing.
            for (String s:members) {
                setCluseterAttributes(s, serviceName, newAttrs);
            }
        } catch (DomainCoreException e) {
            throw e;
        } catch (Exception t) {
            throw new DomainCoreException("DomaniCoreException thrown trying to invoke handleCluster ", t);
        }
    }
	
    public void handleSessionCluster(String clusterName, AttributeList attrs, 
                                     String[] targets) throws DomainCoreException {
        // Forwards every attribute unchanged to each member's HttpSession service and never
        // registers or unregisters that service.
        String serviceName = "fensalor:name=HttpSession,j2eeType=Service";
        Throwable e  = null;
        String[] members = null;

        if (targets == null) {
            if (!clusters.containsKey(clusterName)) {
                throw new DomainCoreException("the cluster could not be found.", clusterName);
            } else {
                members = clusters.get(clusterName).getClusterMembers();
            }
        } else {
            members = targets;
        }
        try {
            for (String s:members) {
                setCluseterAttributes(s, serviceName, attrs);
            }
        } catch (DomainCoreException de) {
            throw de;
        } catch (Throwable it) {
            throw new DomainCoreException("DomaniCoreException thrown trying to invoke handleSessionCluseter ", it);
        }
    }

    public void handleJNDICluster(String clusterName, AttributeList attrs, 
                               String[] targets) throws DomainCoreException {
        // Only JNDI.Cluster is acted on, by registering or unregistering the naming service. Any
        // other attribute passed in is ignored, not forwarded.
        String serviceName = "fensalor:name=ClusterNaming,j2eeType=Service";
        String handler     = "com.fensalor.naming.cluster.ClusterNameService";
        Throwable e  = null;
        String[] members = null;

        if (targets == null) {
            if (!clusters.containsKey(clusterName)) {
                throw new DomainCoreException("the cluster could not be found.", clusterName);
            } else {
                members = clusters.get(clusterName).getClusterMembers();
            }
        } else {
            members = targets;
        }
        try {
            for (int i = 0; i < attrs.size(); i++) {
                Attribute attr = (Attribute)attrs.get(i);
                if(attr.getName().equals("JNDI.Cluster")) {
                    boolean b;
                    if (attr.getValue() instanceof Boolean) {
                        b = ((Boolean)attr.getValue()).booleanValue();
                    } else {
                        b = Boolean.valueOf((String)attr.getValue()).booleanValue();
                    }
                    if (b) {
                        for (String s:members) {
                            registerService(s, handler, serviceName);
                        }
                    } else {
                        for (String s:members) {
                        //unregisterService
                            unregisterService(s, serviceName);
                        }
                    }
                }
            }
        } catch (DomainCoreException de) {
            throw de;
        } catch (Throwable t) {
            throw new DomainCoreException("DomaniCoreException thrown trying to invoke handleJNDICluster ", t);
        }
    }

    public void handleJNDIDiscoveryCluseter(String clusterName, 
                                            AttributeList attrs,
                                            String[] targets) 
                                            throws DomainCoreException {
        // Follows the same pattern as handleCluster for the discovery service: the
        // JNDI.Discovery.Cluster flag drives registration, and the remaining attributes are set
        // afterwards on each member.
        String serviceName = "fensalor:name=Discovery,j2eeType=Service";
        String handler     = "com.fensalor.net.DiscoveryService";
        DomainCoreException de = null;
        AttributeList newAttrs = new AttributeList();
        String[] members = null;

        if (targets == null) {
            if (!clusters.containsKey(clusterName)) {
                throw new DomainCoreException("the cluster could not be found.", clusterName);
            } else {
                members = clusters.get(clusterName).getClusterMembers();
            }
        } else {
            members = targets;
        }
        try {
            for (int i = 0; i < attrs.size(); i++) {
                Attribute attr = (Attribute)attrs.get(i);
                if (attr.getName().equals("JNDI.Discovery.Cluster")) {
                    boolean field;
                    if (attr.getValue() instanceof Boolean) {
                        field = ((Boolean)attr.getValue()).booleanValue();
                    } else {
                        field = Boolean.valueOf((String)attr.getValue()).booleanValue();
                    }
                    if (field) {
                        for (String s:members) {
                            registerService(s, handler, serviceName);
                        }
                    } else {
                        for (String s:members) {
                            //unregisterService
                            unregisterService(s, serviceName);
                        }
                    }
                } else {
                    newAttrs.add(attr);
                }
            }
            for (String s:members) {
                setCluseterAttributes(s, serviceName, newAttrs);
            }
        } catch (DomainCoreException de1) {
            throw de1;
        } catch (Exception e) {
            throw new DomainCoreException("DomaniCoreException thrown trying to invoke handleJNDIDiscoveryCluseter ", e);
        }
    }

    private Object setCluseterAttributes(String targetName, 
                                         String serviceName, 
                                         AttributeList attrs) throws Exception {
        ObjectName oname = new ObjectName(serviceName);
        Object result = null;
        // An unknown target is an error. A target where the service is not registered returns null
        // without any write.
        ServerConfig config = servers.get(targetName);
        if (config == null) {
            throw new DomainCoreException("the server could not be found.", targetName);
        } else {
            if (!isRegistered(targetName, serviceName)) {
                return result;
            }
            MBeanServerConnection mServer = getMBeanServerConnection(targetName);
            // Returns the result of the JMX setAttributes call on the target.
            result = mServer.setAttributes(oname, attrs);
            return result;
        }
    }

    /**
     * Synchronized because the connectors cache is shared across callers.
     */
    private synchronized MBeanServerConnection getMBeanServerConnection(String serverName) 
    throws Exception {
        JMXConnector connector = null;
        ServerConfig serverConfig = null;

        connector = connectors.get(serverName);
        MBeanServerConnection mServer;
        if (connector == null) {
            Map environment = new HashMap();
            serverConfig = servers.get(serverName);

            if (serverConfig == null) {
                throw new DomainCoreException("the server could not be found.", serverName);
            }

            // Servers in the admin role use the local MBeanServer, so no connector is created or
            // cached for them.
            if (serverConfig.isAdminRole()) 
                mServer = Config.getMBeanServer();
            else {
                // Credentials come from the target's User and Password attributes.
                String[] credentials = new String[]{serverConfig.getAttribute("User"), serverConfig.getAttribute("Password")};
                environment.put(JMXConnector.CREDENTIALS, credentials);
                try {
                   connector = JMXConnectorFactory.connect(
                         new JMXServiceURL(serverConfig.getJMXServiceURL()), environment);
                } catch (Throwable th) {
                    // The original connection error is dropped; only the server name is reported.
                    throw new DomainCoreException("Failed to connect the server.", serverName);
                }
                // Cached connectors are reused on later calls until closeConnection runs.
                connectors.put(serverName, connector);
                mServer = connector.getMBeanServerConnection();
            }
        } else {
            mServer = connector.getMBeanServerConnection();
        }
        return mServer;
    }

    private void registerService(String targetName, String handler, 
                                 String serviceName) throws Exception {
        // Does nothing if the service is already registered. Otherwise it runs createService on
        // the target's service manager with the handler class name and a null object name, then
        // starts the named service, then saves the target's service configuration.
        if (isRegistered(targetName, serviceName)) {
            return;
        }
        //call createService and add the name to service.mbeans
        ObjectName oname = new ObjectName(srvMgrName);
        MBeanServerConnection mServer = getMBeanServerConnection(targetName);
        mServer.invoke(oname, "createService", new Object[]{handler, null}, 
                       new String[]{String.class.getName(),ObjectName.class.getName()});
        startService(targetName, serviceName);
        updateConfig(targetName);
    }

    private void unregisterService(String targetName, 
                                   String serviceName) throws Exception {
        // Mirrors registerService in reverse order: the service is stopped first, then
        // unregistered, then the target's configuration is saved.
        if (!isRegistered(targetName, serviceName)) {
            return;
        }
        stopService(targetName, serviceName);
        //remove service.mbeans
        //remove service.sar  service.jar
        ObjectName oname = new ObjectName(srvMgrName);
        MBeanServerConnection mServer = getMBeanServerConnection(targetName);
        mServer.invoke(oname, "unregisterService", new Object[]{new ObjectName(serviceName)}, 
                       new String[]{ObjectName.class.getName()});
        updateConfig(targetName);
    }

    /**
     * Every register, unregister and attribute write asks the target's service manager about
     * registration first, which costs one extra remote call each time.
     */
    private boolean isRegistered(String targetName, 
                                 String serviceName) throws Exception {
        Boolean result = Boolean.valueOf(false);
        ObjectName oname = new ObjectName(srvMgrName);
        MBeanServerConnection mServer = getMBeanServerConnection(targetName);
        result = (Boolean)mServer.invoke(oname, "isRegistered",
                 new Object[]{new ObjectName(serviceName)}, 
                 new String[]{ObjectName.class.getName()});
        return result.booleanValue();
    }

    private void updateConfig(String targetName) throws Exception {
        ObjectName oname = new ObjectName(srvMgrName);
        MBeanServerConnection mServer = getMBeanServerConnection(targetName);
        // Asks the target's service manager to save its own configuration, so the change stays
        // after that server restarts.
        mServer.invoke(oname, "saveConfig", new Object[]{}, new String[]{});
    }
	
    private void startService(String targetName, String serviceName) throws Exception {
        ObjectName oname = new ObjectName(serviceName);
        MBeanServerConnection mServer = getMBeanServerConnection(targetName);
        mServer.invoke(oname, "start", new Object[]{}, new String[]{});
    }

    private void stopService(String targetName, String serviceName) throws Exception {
        ObjectName oname = new ObjectName(serviceName);
        MBeanServerConnection mServer = getMBeanServerConnection(targetName);
        mServer.invoke(oname, "stop", new Object[]{}, new String[]{});
    }
	
    private void restartService(String targetName, String serviceName) throws Exception {
        ObjectName oname = new ObjectName(serviceName);
        MBeanServerConnection mServer = getMBeanServerConnection(targetName);
        // Invokes restart on the named service MBean on the target.
        mServer.invoke(oname, "restart", new Object[]{}, new String[]{});
    }
	
    private boolean isStarted(String serverName) {
        // Called from listAllServers with names taken from the servers map. The stored Port string
        // must parse as an int.
        ServerConfig config = servers.get(serverName);
        return isStarted(config.getAttribute("Address"),
                         Integer.valueOf(config.getAttribute("Port")).intValue());
    }

    private boolean isStarted(String address, int port) {
        boolean started = false;
        try {
            // Any IOException from the probe means not started; the probe is given a timeout value
            // of 1000.
            PING.query(address, port, 1000);
            started = true;
        } catch (IOException e) {}
        return started;
    }
	
    private void closeConnection() {
        String serverName = "";
        Iterator itor = connectors.keySet().iterator();
        // Close errors are swallowed so that one failing connector does not stop the others from
        // being closed.
        for (Iterator it = connectors.values().iterator(); it.hasNext(); ) {
            JMXConnector connector = (JMXConnector)it.next();
            try {
                serverName = (String)itor.next();
                // Every cached connector is closed before all entries are removed from the cache.
                connector.close();
            } catch (Throwable t) {}
        }
        connectors.clear();
    }
}
