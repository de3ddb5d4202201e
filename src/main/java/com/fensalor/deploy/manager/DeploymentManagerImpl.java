/*
 * Implements the JSR-88 deployment manager API against a remote application server that it reaches
 * over JMX. The connection is opened lazily: getMBeanServer looks up a JMX connector through JNDI
 * on first use and caches the MBeanServerConnection until release. Target and module queries walk
 * the MBean graph from the J2EEDomain to its servers, then to each server's deployed applications
 * and their child modules, and build TargetModuleIDImpl trees from it. Distribute, redeploy,
 * start, stop and undeploy each return a ProgressObjectImpl at once and do the work on a new
 * thread, which sends progress messages and then one final COMPLETED or FAILED event.
 */
package com.fensalor.deploy.manager;

import com.fensalor.deploy.runtime.J2EEApplicationMBean;
import com.fensalor.deploy.runtime.J2EEDeployer;
import com.fensalor.deploy.runtime.J2EEDeployerMBean;
import com.fensalor.jmx.MBeanProxy;
import com.fensalor.management.J2EEManagedObject;
import com.fensalor.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.shared.CommandType;
import javax.enterprise.deploy.shared.DConfigBeanVersionType;
import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.shared.StateType;
import javax.enterprise.deploy.spi.DeploymentConfiguration;
import javax.enterprise.deploy.spi.DeploymentManager;
import javax.enterprise.deploy.spi.Target;
import javax.enterprise.deploy.spi.TargetModuleID;
import javax.enterprise.deploy.spi.exceptions.DConfigBeanVersionUnsupportedException;
import javax.enterprise.deploy.spi.exceptions.InvalidModuleException;
import javax.enterprise.deploy.spi.exceptions.TargetException;
import javax.enterprise.deploy.spi.status.ProgressObject;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.naming.InitialContext;

public class DeploymentManagerImpl implements DeploymentManager {
    /**
     * Set by the four-argument constructor or setConnected and cleared by release. checkState
     * gates the query and command methods on it, and running command threads stop their loop once
     * it turns false.
     */
    private boolean connected;
    private String host;
    private int port;
    private String username;
    private String password;
    /**
     * Connector and connection are cached together. Both stay null until the first successful
     * getMBeanServer, and release or a failed connect sets both back to null.
     */
    private JMXConnector jmxconnector;
    private MBeanServerConnection mbserver;
    /**
     * Starts at V1_4 and changes only through setDConfigBeanVersion, which rejects any version
     * that isDConfigBeanVersionSupported does not accept.
     */
    private DConfigBeanVersionType currentDConfigBeanVersion =
                              DConfigBeanVersionType.V1_4;
    private static final String NCTX_FACTORY = "com.fensalor.naming.jndi.CNContextFactory";
    /**
     * Static, so all manager instances draw from the same generator. It is only used to pick names
     * for newly distributed modules.
     */
    private static Random prng = new Random();

    /**
     * Leaves the manager disconnected with no host or credentials. checkState throws and
     * getMBeanServer returns null until setConnected is called.
     */
    public DeploymentManagerImpl() {
        connected = false;
    }

    /**
     * Only stores the address and credentials and marks the manager connected. No network call is
     * made here; the first getMBeanServer opens the connection.
     */
    public DeploymentManagerImpl(String host, int port, String username, String password) {
        connected = true;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    /* package protected method */
    MBeanServerConnection getMBeanServer() throws Exception {
        if (mbserver == null && connected) {
            try {
                Hashtable<String, Object> env = new Hashtable<String, Object>();
                env.put("java.naming.factory.initial", NCTX_FACTORY);
                env.put("java.naming.provider.url", "iiop://" + host + ":" + port);
                InitialContext ctx = new InitialContext(env);
                jmxconnector = (JMXConnector)ctx.lookup("jmx/rmi/RMIConnector");

                String[] credentials = new String[]{username, password};
                Hashtable<String, Object> env2 = new Hashtable<String, Object>();
                env2.put(JMXConnector.CREDENTIALS, credentials);
                jmxconnector.connect(env2);

                mbserver = jmxconnector.getMBeanServerConnection();
            } catch (Exception e) {
                // On any failure, a connector that was already obtained is closed and both cached
                // fields are cleared, so the next call starts the lookup over instead of reusing a
                // half-opened connector. The original exception is rethrown.
                if (jmxconnector != null) {
                    try {
                        jmxconnector.close();
                    } catch (Exception ex) {
                        //ignore
                    }
                    jmxconnector = null;
                    mbserver = null;
                }
                throw e;
            }
        }

        return mbserver;
    }

    /* package protected method */
    J2EEDeployerMBean getJ2EEDeployer() throws Exception {
        // Builds a new proxy on every call, bound to the deployer's fixed object name, which may
        // itself trigger the lazy connect.
        return (J2EEDeployerMBean)MBeanProxy.create(
            J2EEDeployerMBean.class, getMBeanServer(), J2EEDeployer.OBJECT_NAME);
    }

    /* package protected method */
    J2EEApplicationMBean getJ2EEApplication (TargetModuleIDImpl moduleID) throws Exception {
        // The module ID must already carry its object name, which initTargetModuleID or
        // getChildModuleIDs sets.
        return (J2EEApplicationMBean)MBeanProxy.create(
            J2EEApplicationMBean.class, getMBeanServer(), moduleID.getModuleObjectName());
    }

    /**
     * Calling it twice is harmless because the second call finds the flag false. Errors from close
     * are ignored, and the cached fields are cleared whether or not close succeeded.
     */
    public void release() {
        if (connected) {
            connected = false;
            if (jmxconnector != null) {
                try {
                    jmxconnector.close();
                } catch (Exception e) {
                    //ignore
                }
            }
            jmxconnector = null;
            mbserver = null;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected() {
        // Only flips the flag. The connection is still opened lazily by the next getMBeanServer.
        connected = true;
    }

    private void checkState() {
        if (!connected) {
            throw new IllegalStateException(
                "The deployment manager is not connected to a J2EE server.");
        }
    }

    /**
     * Creates one TargetImpl per server, named by the server ObjectName's "name" key. It keeps the
     * ObjectName so that getAvailableModules can later read that server's DeployedObjects. With no
     * J2EEDomain registered the result is an empty array. Any failure is rethrown as
     * IllegalStateException carrying only the message.
     */
    public Target[] getTargets() {
        checkState();

        List<Target> list = new ArrayList<Target>();
        try {
            ObjectName[] j2eeServers = getJ2EEServers();
            for (ObjectName svrName : j2eeServers) {
                TargetImpl target = new TargetImpl(
                    svrName.getKeyProperty("name"), "Fensalor Target");
                target.setObjectName(svrName);
                list.add(target);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }

        return list.toArray(new Target[list.size()]);
    }

    private ObjectName[] getJ2EEServers() throws Exception {
        ObjectName j2eedomain = getJ2EEDomain();
        if (j2eedomain == null) {
            return new ObjectName[0];
        }

        // The Servers attribute holds ObjectName strings. Each one is parsed below, and a
        // malformed string ends the whole lookup with an exception.
        String[] svrNames = (String[])getMBeanServer().
            getAttribute(j2eedomain, "Servers");

        ObjectName[] servers = new ObjectName[svrNames.length];
        for (int i = 0; i < svrNames.length; i++) {
            servers[i] = new ObjectName(svrNames[i]);
        }

        return servers;
    }

    private ObjectName getJ2EEDomain() throws Exception {
        // Matches a J2EEDomain in any JMX domain. If several are registered, the one the set's
        // iterator yields first is used; with none, the method returns null.
        ObjectName pattern = new ObjectName("*:j2eeType=J2EEDomain,*");
        Set names = getMBeanServer().queryNames(pattern, null);

        if (names.size() > 0) {
            return (ObjectName)names.iterator().next();
        }
        else {
            return null;
        }
    }

    /**
     * Targets must be TargetImpl instances from getTargets, because each is cast. A null
     * moduleType selects every type. Only top-level applications are listed, since child modules
     * hang off their EAR's ID. Each candidate costs one remote State read, and any failure, a
     * failed cast included, is rethrown as TargetException with the cause attached.
     */
    public TargetModuleID[] getRunningModules(
        ModuleType moduleType, final Target[] targetList) throws TargetException {

        checkState();

        List<TargetModuleID> list = new ArrayList<TargetModuleID>();

        try {
            for (Target target : targetList) {
                TargetModuleIDImpl[] moduleIDs = getAvailableModules(
                    (TargetImpl)target);
                for (TargetModuleIDImpl moduleID : moduleIDs) {
                    if ((moduleType == null ||
                         moduleID.getModuleType().equals(moduleType)) &&
                         isRunningModule(moduleID)) {
                        list.add(moduleID);
                    }
                }
            }
        } catch (Exception e) {
            TargetException ex = new TargetException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }

        return list.toArray(new TargetModuleID[list.size()]);
    }

    /**
     * Mirrors getRunningModules with the state test inverted, so every module whose State is not
     * RUNNING is returned.
     */
    public TargetModuleID[] getNonRunningModules(
        ModuleType moduleType, final Target[] targetList) throws TargetException {

        checkState();

        List<TargetModuleID> list = new ArrayList<TargetModuleID>();

        try {
            for (Target target : targetList) {
                TargetModuleIDImpl[] moduleIDs = getAvailableModules (
                    (TargetImpl)target);
                for (TargetModuleIDImpl moduleID : moduleIDs) {
                    if ((moduleType == null ||
                         moduleID.getModuleType().equals(moduleType)) &&
                        !isRunningModule(moduleID)) {
                        list.add(moduleID);
                    }
                }
            }
        } catch (Exception e) {
            TargetException ex = new TargetException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }

        return list.toArray(new TargetModuleID[list.size()]);
    }

    /**
     * Same walk as the two methods above but without reading State, so every module of the
     * matching type is returned.
     */
    public TargetModuleID[] getAvailableModules(
        ModuleType moduleType, final Target[] targetList) throws TargetException {

        checkState();

        List<TargetModuleID> list = new ArrayList<TargetModuleID>();

        try {
            for (Target target : targetList) {
                TargetModuleIDImpl[] moduleIDs = getAvailableModules(
                    (TargetImpl)target);
                for (TargetModuleIDImpl moduleID : moduleIDs) {
                    if (moduleType == null ||
                        moduleID.getModuleType().equals(moduleType)) {
                        list.add(moduleID);
                    }
                }
            }
        } catch (Exception e) {
            TargetException ex = new TargetException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }

        return list.toArray(new TargetModuleID[list.size()]);
    }

    private boolean isRunningModule(TargetModuleIDImpl moduleID) throws Exception {
        // The State attribute is cast to Integer, so a value of another type throws
        // ClassCastException, which the callers wrap in TargetException.
        int state = ((Integer)getMBeanServer().
            getAttribute(moduleID.getModuleObjectName(), "State")).intValue();
        // Only a State of RUNNING counts as running. Every other value puts the module in the
        // non-running list instead.
        return (state == J2EEManagedObject.RUNNING);
    }

    /**
     * Reads the target's DeployedObjects and keeps only entries whose j2eeType is J2EEApplication,
     * using their "name" key as the module ID. Each entry is filled in by initTargetModuleID.
     * Entries whose type getModuleType cannot map come back with a null type and are dropped.
     */
    private TargetModuleIDImpl[] getAvailableModules(TargetImpl target) throws Exception {
        List<TargetModuleIDImpl> list = new ArrayList<TargetModuleIDImpl>();

        String[] objNames = (String[])getMBeanServer().
            getAttribute(target.getObjectName(), "DeployedObjects");
        for (int i = 0; i < objNames.length; i++) {
            ObjectName moduleObjName = new ObjectName(objNames[i]);
            if (moduleObjName.getKeyProperty("j2eeType").equals("J2EEApplication")) {
                TargetModuleIDImpl targetModuleID =
                    new TargetModuleIDImpl(moduleObjName.getKeyProperty("name"));
                targetModuleID.setTarget(target);
                initTargetModuleID(targetModuleID, moduleObjName);

                if (targetModuleID.getModuleType() != null) {
                    list.add(targetModuleID);
                }
            }
        }

        return list.toArray(new TargetModuleIDImpl[list.size()]);
    }

    private void initTargetModuleID(
        TargetModuleIDImpl targetModuleID, ObjectName moduleObjName) throws Exception {

        // The object name must be set before getChildModuleIDs runs, because that method reads the
        // Modules attribute from the parent's object name.
        targetModuleID.setModuleObjectName(moduleObjName);
        // A null parent marks this ID as top-level, which is what DeploymentCommand.run checks
        // before acting on an ID.
        targetModuleID.setParentTargetModuleID(null);

        ModuleType moduleType = getModuleType(moduleObjName);
        // Children are fetched for every type. Only EARs keep them, and WARs use the first child
        // just to copy its web URL.
        TargetModuleIDImpl[] childModuleIDs = getChildModuleIDs(targetModuleID);

        targetModuleID.setModuleType(moduleType);
        if (moduleType == ModuleType.EAR) {
            targetModuleID.setChildTargetModuleID(childModuleIDs);
            targetModuleID.setWebURL(null);
        }
        else {
            targetModuleID.setChildTargetModuleID(null);
            if (moduleType == ModuleType.WAR) {
                // For a standalone WAR, the URL comes from the first child module, whose web URL
                // getChildModuleIDs derived from RealContextRoot.
                targetModuleID.setWebURL(childModuleIDs[0].getWebURL());
            }
            else {
                targetModuleID.setWebURL(null);
            }
        }
    }

    private ModuleType getModuleType(ObjectName moduleObjName) throws Exception {
        // Converts the server's own module type enum to the JSR-88 ModuleType by reference
        // comparison. Any value outside the five known ones, null included, maps to null.
        com.fensalor.deploy.runtime.ModuleType moduleType =
            (com.fensalor.deploy.runtime.ModuleType)getMBeanServer().
                getAttribute(moduleObjName, "ModuleType");

        if (moduleType == com.fensalor.deploy.runtime.ModuleType.EAR) {
            return ModuleType.EAR;
        }
        else if (moduleType == com.fensalor.deploy.runtime.ModuleType.EJB) {
            return ModuleType.EJB;
        }
        else if (moduleType == com.fensalor.deploy.runtime.ModuleType.WAR) {
            return ModuleType.WAR;
        }
        else if (moduleType == com.fensalor.deploy.runtime.ModuleType.RAR) {
            return ModuleType.RAR;
        }
        else if (moduleType == com.fensalor.deploy.runtime.ModuleType.CAR) {
            return ModuleType.CAR;
        }
        else {
            return null;
        }
    }

    /**
     * Builds one ID per entry of the parent's Modules attribute. Each child shares the parent's
     * target, points back to the parent and has no children of its own. Only a child whose
     * j2eeType is WebModule gets a web URL.
     */
    private TargetModuleIDImpl[] getChildModuleIDs(
        TargetModuleIDImpl parentTargetModuleID) throws Exception {

        ObjectName moduleObjName = parentTargetModuleID.getModuleObjectName();
        String[] objNames = (String[])getMBeanServer().
            getAttribute(moduleObjName, "Modules");
        TargetModuleIDImpl[] targetModuleIDs = new TargetModuleIDImpl[objNames.length];

        for (int i = 0; i < objNames.length; i++) {
            ObjectName childModuleObjName = new ObjectName(objNames[i]);
            TargetModuleIDImpl targetModuleID =
                new TargetModuleIDImpl(childModuleObjName.getKeyProperty("name"));
            targetModuleID.setTarget(parentTargetModuleID.getTarget());
            targetModuleID.setModuleObjectName(childModuleObjName);
            targetModuleID.setParentTargetModuleID(parentTargetModuleID);
            targetModuleID.setChildTargetModuleID(null);
            targetModuleID.setModuleType(getModuleType(childModuleObjName));

            if (childModuleObjName.getKeyProperty("j2eeType").equals("WebModule")) {
                targetModuleID.setWebURL(getWebURLFromWebModule(childModuleObjName));
            }
            else {
                targetModuleID.setWebURL(null);
            }

            targetModuleIDs[i] = targetModuleID;
        }

        return targetModuleIDs;
    }

    private String getWebURLFromWebModule(ObjectName moduleObjName) throws Exception {
        String uri = (String)getMBeanServer().
            getAttribute(moduleObjName, "RealContextRoot");
        return "http://" + host + ":" + port + (uri.startsWith("/") ? uri : "/" + uri);
    }

    public DeploymentConfiguration createConfiguration(
        final DeployableObject deployableObject) throws InvalidModuleException {

        // Needs no server connection and does not call checkState.
        return new DeploymentConfigurationImpl(deployableObject);
    }

    public ProgressObject distribute(
        final Target[] targetList, final File moduleArchive,
        final File deploymentPlan) {

        // Passes a null module type to the four-argument form.
        return distribute(targetList, null, moduleArchive, deploymentPlan);
    }

    public ProgressObject distribute(
        final Target[] targetList, final ModuleType moduleType,
        final File moduleArchive, final File deploymentPlan) {

        checkState();

        try {
            //read moduleArchive stream
            DataInputStream moduleDataStream = new DataInputStream(
                new FileInputStream(moduleArchive));
            // Sizes the buffer from File.length cast to int, and readFully fills it exactly. If
            // the file holds fewer bytes than that length, readFully throws EOFException.
            byte[] moduleBytes = new byte[(int)moduleArchive.length()];
            moduleDataStream.readFully(moduleBytes);
            moduleDataStream.close();

            //read deployplan stream
            byte[] planBytes = null;
            if (deploymentPlan != null) {
                DataInputStream planDataStream =
                    new DataInputStream(new FileInputStream(deploymentPlan));
                planBytes = new byte[(int)deploymentPlan.length()];
                planDataStream.readFully(planBytes);
                planDataStream.close();
            }

            // Each distribute gets a fresh random name that no existing J2EEApplication uses. Only
            // the first target is attached, so an empty target array fails here and is rethrown as
            // IllegalStateException.
            String moduleName = createRandomModuleName();
            TargetModuleIDImpl moduleID = new TargetModuleIDImpl(moduleName);
            moduleID.setTarget(targetList[0]);

            return distributeModule(moduleID, moduleBytes, planBytes);
        } catch (Exception e) {
            // Every failure, from file reading through starting the command, reaches the caller as
            // an IllegalStateException with the original cause attached.
            IllegalStateException ex = new IllegalStateException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    public ProgressObject distribute(
        final Target[] targetList, final InputStream moduleArchive,
        final InputStream deploymentPlan) {

        // Passes a null module type to the four-argument stream form.
        return distribute(targetList, null, moduleArchive, deploymentPlan);
    }

    public ProgressObject distribute(
        final Target[] targetList, final ModuleType moduleType,
        final InputStream moduleArchive, final InputStream deploymentPlan) {

        checkState();

        try {
            //read moduleArchive stream
            DataInputStream moduleDataStream = new DataInputStream(moduleArchive);
            ByteArrayOutputStream moduleBuffer = new ByteArrayOutputStream();
            // Copies the stream into memory until it ends, so no length is needed in advance.
            // Closing the DataInputStream wrapper also closes the caller's stream.
            FileUtil.copy(moduleDataStream, moduleBuffer);
            byte[] moduleBytes = moduleBuffer.toByteArray();
            moduleDataStream.close();

            //read deployplan stream
            byte[] planBytes = null;
            if (deploymentPlan != null) {
                DataInputStream planDataStream = new DataInputStream(deploymentPlan);
                ByteArrayOutputStream planBuffer = new ByteArrayOutputStream();
                FileUtil.copy(planDataStream, planBuffer);
                planBytes = planBuffer.toByteArray();
                planDataStream.close();
            }

            String moduleName = createRandomModuleName();
            TargetModuleIDImpl moduleID = new TargetModuleIDImpl(moduleName);
            moduleID.setTarget(targetList[0]);

            return distributeModule(moduleID, moduleBytes, planBytes);
        } catch (Exception e) {
            IllegalStateException ex = new IllegalStateException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Keeps drawing names until the server reports none taken. Each attempt is one remote query,
     * and nextInt can be negative, which gives names such as "app-42".
     */
    private String createRandomModuleName() throws Exception {
        while (true) {
            String moduleName = "app" + prng.nextInt();
            if (!isModuleExists(moduleName)) {
                return moduleName;
            }
        }
    }

    private boolean isModuleExists(String moduleName) throws Exception {
        // Matches a J2EEApplication with exactly this name in any JMX domain. Any match counts the
        // name as taken.
        ObjectName pattern = new ObjectName("*:j2eeType=J2EEApplication,name=" + moduleName + ",*");
        return !getMBeanServer().queryNames(pattern, null).isEmpty();
    }

    public boolean isRedeploySupported() {
        return true;
    }

    public ProgressObject redeploy(
        final TargetModuleID[] targetModuleIDList,
        final File moduleArchive, final File deploymentPlan)
        throws UnsupportedOperationException {

        checkState();

        // Exactly one module ID is accepted. Any other count throws before any file is read.
        if (targetModuleIDList.length != 1) {
            throw new UnsupportedOperationException();
        }

        try {
            //read moduleArchive stream
            DataInputStream moduleDataStream = new DataInputStream(
                new FileInputStream(moduleArchive));
            byte[] moduleBytes = new byte[(int)moduleArchive.length()];
            moduleDataStream.readFully(moduleBytes);
            moduleDataStream.close();

            //read deployplan stream
            byte[] planBytes = null;
            if (deploymentPlan != null) {
                DataInputStream planDataStream =
                    new DataInputStream(new FileInputStream(deploymentPlan));
                planBytes = new byte[(int)deploymentPlan.length()];
                planDataStream.readFully(planBytes);
                planDataStream.close();
            }

            // The existing ID is reused, so the deployer receives the module's current name. The
            // ID must be a TargetModuleIDImpl, and after a successful deploy DistributeCommand
            // reinitializes this same object in place.
            return distributeModule(
                (TargetModuleIDImpl)targetModuleIDList[0], moduleBytes, planBytes);
        } catch (Exception e) {
            IllegalStateException ex = new IllegalStateException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    public ProgressObject redeploy(
        final TargetModuleID[] targetModuleIDList,
        final InputStream moduleArchive, final InputStream deploymentPlan)
        throws UnsupportedOperationException {

        checkState();

        // Same single-ID rule as the File variant, checked before the streams are read.
        if (targetModuleIDList.length != 1) {
            throw new UnsupportedOperationException();
        }

        try {
            //read moduleArchive stream
            DataInputStream moduleDataStream = new DataInputStream(moduleArchive);
            ByteArrayOutputStream moduleBuffer = new ByteArrayOutputStream();
            FileUtil.copy(moduleDataStream, moduleBuffer);
            byte[] moduleBytes = moduleBuffer.toByteArray();
            moduleDataStream.close();

            //read deployplan stream
            byte[] planBytes = null;
            if (deploymentPlan != null) {
                DataInputStream planDataStream = new DataInputStream(deploymentPlan);
                ByteArrayOutputStream planBuffer = new ByteArrayOutputStream();
                FileUtil.copy(planDataStream, planBuffer);
                planBytes = planBuffer.toByteArray();
                planDataStream.close();
            }

            // The existing ID is deployed again under its current name, exactly as in the File
            // variant.
            return distributeModule(
                (TargetModuleIDImpl)targetModuleIDList[0], moduleBytes, planBytes);
        } catch (Exception e) {
            IllegalStateException ex = new IllegalStateException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }

    private ProgressObject distributeModule(
        TargetModuleIDImpl moduleID, byte[] moduleArchive,
        byte[] deploymentPlan) throws Exception {

        // Redeploy also uses the DISTRIBUTE command type, because both paths end here.
        ProgressObjectImpl po = new ProgressObjectImpl(CommandType.DISTRIBUTE);
        DistributeCommand cmd =
            new DistributeCommand(moduleID, moduleArchive, deploymentPlan, po);
        // The deploy runs on its own thread, so this method returns before the server has
        // finished. The outcome arrives through the progress object.
        cmd.start();
        return po;
    }

    public ProgressObject start(final TargetModuleID[] targetModuleIDs) {
        checkState();
        ProgressObjectImpl po = new ProgressObjectImpl(CommandType.START);
        (new StartCommand(targetModuleIDs, po)).start();
        return po;
    }

    public ProgressObject stop(final TargetModuleID[] targetModuleIDs) {
        checkState();
        ProgressObjectImpl po = new ProgressObjectImpl(CommandType.STOP);
        (new StopCommand(targetModuleIDs, po)).start();
        return po;
    }

    public ProgressObject undeploy(final TargetModuleID[] targetModuleIDs) {
        checkState();
        ProgressObjectImpl po = new ProgressObjectImpl(CommandType.UNDEPLOY);
        (new UndeployCommand(targetModuleIDs, po)).start();
        return po;
    }

    public Locale getDefaultLocale() {
        return Locale.US;
    }

    public Locale getCurrentLocale() {
        return Locale.US;
    }

    /**
     * Only Locale.US passes, and since the current locale is always US, accepting it changes
     * nothing.
     */
    public void setLocale(Locale locale) {
        if (!isLocaleSupported(locale)) {
            throw new UnsupportedOperationException();
        }
    }

    public Locale[] getSupportedLocales() {
        return new Locale[] {Locale.US};
    }

    public boolean isLocaleSupported(Locale locale) {
        return locale.equals(Locale.US);
    }

    public DConfigBeanVersionType getDConfigBeanVersion() {
        return currentDConfigBeanVersion;
    }

    public boolean isDConfigBeanVersionSupported(DConfigBeanVersionType version) {
        // Versions 1.3, 1.3.1 and 1.4 are accepted, compared by reference.
        return (version == DConfigBeanVersionType.V1_3 ||
                version == DConfigBeanVersionType.V1_3_1 ||
                version == DConfigBeanVersionType.V1_4);
    }

    public void setDConfigBeanVersion(DConfigBeanVersionType dConfigBeanVersion)
        throws DConfigBeanVersionUnsupportedException {

        if (!isDConfigBeanVersionSupported(dConfigBeanVersion)) {
            throw new DConfigBeanVersionUnsupportedException(
                dConfigBeanVersion.toString());
        }

        this.currentDConfigBeanVersion = dConfigBeanVersion;
    }

    /**
     * Base thread for the commands that act on existing module IDs.
     */
    private abstract class DeploymentCommand extends Thread {
        protected TargetModuleID[] targetModuleIDs;
        protected ProgressObjectImpl progress;

        DeploymentCommand(
            TargetModuleID[] targetModuleIDs, ProgressObjectImpl progress) {

            this.targetModuleIDs = targetModuleIDs;
            this.progress = progress;
        }

        public void run() {
            StateType stateType = StateType.COMPLETED;
            String stateMsg = "Progress completed";

            try {
                // The loop ends early once release clears the flag or the progress object is
                // stopped. Modules not yet reached are left untouched, and the final event is
                // still COMPLETED.
                for (int i = 0; connected && !progress.isStopped() &&
                                i < targetModuleIDs.length; i++) {
                    TargetModuleIDImpl targetModuleID =
                        (TargetModuleIDImpl)targetModuleIDs[i];
                    // Child modules of an EAR are skipped because the operations address whole
                    // applications by their top-level ID.
                    if (targetModuleID.getParentTargetModuleID() == null) {
                        progress.setTargetModuleID(targetModuleID);
                        executeCommand(targetModuleID);
                    }
                }
            } catch (Throwable e) {
                // The first exception ends the loop, so later modules are not processed, and the
                // whole run is reported as FAILED with that exception's text.
                stateType = StateType.FAILED;
                stateMsg = "Progress failed: " + e.toString();
            } finally {
                // Sending the event in finally makes each run end with exactly one final event,
                // whether it succeeded, failed or stopped early.
                progress.sendEvent(stateType, stateMsg);
            }
        }

        protected abstract void executeCommand (
            TargetModuleIDImpl targetModuleID) throws Exception;
    }

    private class StartCommand extends DeploymentCommand {
        public StartCommand(
            TargetModuleID[] targetModuleIDs, ProgressObjectImpl progress) {

            super(targetModuleIDs, progress);
        }

        protected void executeCommand (TargetModuleIDImpl targetModuleID)
            throws Exception {

            progress.sendMessage("Starting module " + targetModuleID.getModuleID());

            //call J2EEApplication.start()
            getJ2EEApplication(targetModuleID).start();
            // The ID is recorded as a result only after start returned without an exception.
            progress.addResultTargetModuleID(targetModuleID);
            progress.sendMessage("Module " + targetModuleID.getModuleID() + " started");
        }
    }

    private class StopCommand extends DeploymentCommand {
        public StopCommand(
            TargetModuleID[] targetModuleIDs, ProgressObjectImpl progress) {

            super(targetModuleIDs, progress);
        }

        protected void executeCommand (TargetModuleIDImpl targetModuleID)
            throws Exception {

            progress.sendMessage("Stopping module " + targetModuleID.getModuleID());

            //call J2EEApplication.stop()
            getJ2EEApplication(targetModuleID).stop();
            // As with start, the ID joins the results only once the stop call has returned
            // normally.
            progress.addResultTargetModuleID(targetModuleID);
            progress.sendMessage("Module " + targetModuleID.getModuleID() + " stopped");
        }
    }

    private class UndeployCommand extends DeploymentCommand {
        public UndeployCommand(
            TargetModuleID[] targetModuleIDs, ProgressObjectImpl progress) {

            super(targetModuleIDs, progress);
        }

        protected void executeCommand (TargetModuleIDImpl targetModuleID)
            throws Exception {

            progress.sendMessage("Undeploying module " + targetModuleID.getModuleID());

            //call J2EEDeployer.undeploy(...)
            getJ2EEDeployer().undeploy(targetModuleID.getModuleID());

            progress.addResultTargetModuleID(targetModuleID);
            progress.sendMessage("Module " + targetModuleID.getModuleID() + " undeployed");
        }
    }

    /**
     * Deploys a single module from in-memory bytes on its own thread. It does not use the loop in
     * DeploymentCommand, because the module does not exist on the server yet.
     */
    private class DistributeCommand extends Thread {
        private TargetModuleIDImpl moduleID;
        private byte[] moduleArchive;
        private byte[] deploymentPlan;
        private ProgressObjectImpl progress;

        DistributeCommand(TargetModuleIDImpl moduleID, byte[] moduleArchive,
                          byte[] deploymentPlan, ProgressObjectImpl progress) {
            this.moduleID = moduleID;
            this.moduleArchive = moduleArchive;
            this.deploymentPlan = deploymentPlan;
            this.progress = progress;
        }

        public void run() {
            StateType stateType = StateType.COMPLETED;
            String stateMsg = "Progress completed";

            try {
                progress.setTargetModuleID(moduleID);
                progress.sendMessage("Distributing module " + moduleID.getModuleID());

                //call J2EEDeployer.deploy(...)
                ObjectName my = getJ2EEDeployer().deploy(
                    moduleID.getModuleID(), moduleArchive, deploymentPlan,
                    null, null, "auto", null, null, null, null);

                //action for deploy in server successfully
                initTargetModuleID(moduleID, my);
                progress.addResultTargetModuleID(moduleID);
                progress.sendMessage("Module " + moduleID.getModuleID() + " distributed");
            } catch (Throwable e) {
                // Any failure, deploy or initialization, becomes a FAILED event carrying the
                // exception's text, and no result ID is added.
                stateType = StateType.FAILED;
                stateMsg = "Progress failed: " + e.toString();
            } finally {
                progress.sendEvent(stateType, stateMsg);
            }
        }
    }
}
