/*
 * Runs the EJB service. Starting the service creates and starts an EJB manager, and stopping it
 * detaches and then stops that manager. The module calls for load, unload, start, stop and
 * undeploy are passed to the manager only while it is set. The static accessors find the
 * registered service through Config by its fixed object name. Each setting has a setter that
 * stores the new value and sends an attribute change notification carrying the old and new values.
 */
package com.fensalor.ejb;

import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.EJBManager;
import com.fensalor.server.Config;
import com.fensalor.service.Service;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The EJB service: owns the EJB manager, which runs the containers of the deployed EJB
 * modules, and holds the settings the containers read.
 */
public class EJBService extends Service implements EJBServiceMBean
{
    public static final String SERVICE_NAME = "EJB";
    /**
     * Built once from SERVICE_NAME, so getObjectName and getInstance both use the same name to
     * register and look up the service.
     */
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    /**
     * Null means not running. Each method reads the field once into a local, so its null check and
     * the call after it use the same manager even if a stop clears the field between them.
     */
    private EJBManager manager;

    /**
     * Defaults, used until the MBean setters change them.
     */
    private String sessionStoreDirectory = "store/ejb";
    private int sessionCacheSize = 1000;
    private int entityCacheSize = 1000;
    private boolean cmp11Promotion = false;
    private boolean enablePassByReference = false;
    private boolean enableLocalCallbackReentrant = false;
    private boolean enableCMP20LazyLoad = false;
    /**
     * No default: stays null until set.
     */
    private String defaultEntityPersistenceDataSource;
    private String unknownPKColumnName = "_CMP_primkey";

    public EJBService() {
        super(SERVICE_NAME);
    }

    /**
     * Ignores the proposed name and always registers under OBJECT_NAME.
     */
    protected ObjectName getObjectName(MBeanServer server, ObjectName name) {
        return OBJECT_NAME;
    }

    /**
     * The EJB service of this server, or null when it has none.
     */
    public static EJBService getInstance() {
        // The cast passes null through, so a server without this service gives null rather than an
        // exception.
        return (EJBService)Config.getService(OBJECT_NAME);
    }

    /**
     * The EJB manager of this server, or null when the EJB service is not running.
     */
    public static EJBManager getEJBManager() {
        EJBService service = getInstance();
        return service == null ? null : service.manager;
    }

    /**
     * The field is set only after start() returns. A failing start leaves it null, so running()
     * keeps refusing module calls.
     */
    protected void startService() throws Exception {
        EJBManager m = new EJBManager(this);
        m.start();
        manager = m;
    }

    /**
     * The field is cleared before stop() runs, so calls arriving during the stop see the service
     * as not running. A second stop finds null and does nothing.
     */
    protected void stopService() throws Exception {
        EJBManager m = manager;
        manager = null;
        if (m != null)
            m.stop();
    }

    /**
     * Unlike the module calls, a lookup on a stopped service gives null instead of throwing.
     */
    public Container getContainer(String name) {
        EJBManager m = manager;
        return m == null ? null : m.getContainer(name);
    }

    /**
     * Guard for the module operations: throws IllegalStateException while no manager is set.
     */
    private EJBManager running() {
        EJBManager m = manager;
        if (m == null)
            throw new IllegalStateException("The EJB service is not running");
        return m;
    }

    public void loadEJBModule(EJBModule module) throws Exception {
        running().loadEJBModule(module);
    }

    public void unloadEJBModule(EJBModule module) throws Exception {
        running().unloadEJBModule(module);
    }

    public void startEJBModule(EJBModule module) throws Exception {
        running().startEJBModule(module);
    }

    public void stopEJBModule(EJBModule module) throws Exception {
        running().stopEJBModule(module);
    }

    public void undeployEJBModule(EJBModule module) throws Exception {
        running().undeployEJBModule(module);
    }

    // EJBServiceMBean

    public String getSessionStoreDirectory() {
        return sessionStoreDirectory;
    }

    /**
     * The old value is captured before the assignment so the notification carries both. It is sent
     * even when the value is unchanged.
     */
    public void setSessionStoreDirectory(String dir) {
        String old = sessionStoreDirectory;
        sessionStoreDirectory = dir;
        sendAttributeChangeNotification("SessionStoreDirectory", "java.lang.String", old, dir);
    }

    public int getSessionCacheSize() {
        return sessionCacheSize;
    }

    public void setSessionCacheSize(int size) {
        int old = sessionCacheSize;
        sessionCacheSize = size;
        // The int values are boxed because the notification takes objects, with a type name that
        // matches the boxed class.
        sendAttributeChangeNotification("SessionCacheSize", "java.lang.Integer",
                                        new Integer(old), new Integer(size));
    }

    public int getEntityCacheSize() {
        return entityCacheSize;
    }

    public void setEntityCacheSize(int size) {
        int old = entityCacheSize;
        entityCacheSize = size;
        sendAttributeChangeNotification("EntityCacheSize", "java.lang.Integer",
                                        new Integer(old), new Integer(size));
    }

    public boolean getCmp11Promotion() {
        return cmp11Promotion;
    }

    public void setCmp11Promotion(boolean b) {
        boolean old = cmp11Promotion;
        cmp11Promotion = b;
        sendAttributeChangeNotification("Cmp11Promotion", "java.lang.Boolean",
                                        Boolean.valueOf(old), Boolean.valueOf(b));
    }

    public boolean getEnablePassByReference() {
        return enablePassByReference;
    }

    public void setEnablePassByReference(boolean b) {
        boolean old = enablePassByReference;
        enablePassByReference = b;
        sendAttributeChangeNotification("EnablePassByReference", "java.lang.Boolean",
                                        Boolean.valueOf(old), Boolean.valueOf(b));
    }

    public boolean getEnableLocalCallbackReentrant() {
        return enableLocalCallbackReentrant;
    }

    public void setEnableLocalCallbackReentrant(boolean b) {
        boolean old = enableLocalCallbackReentrant;
        enableLocalCallbackReentrant = b;
        sendAttributeChangeNotification("EnableLocalCallbackReentrant", "java.lang.Boolean",
                                        Boolean.valueOf(old), Boolean.valueOf(b));
    }

    public boolean getEnableCMP20LazyLoad() {
        return enableCMP20LazyLoad;
    }

    public void setEnableCMP20LazyLoad(boolean b) {
        boolean old = enableCMP20LazyLoad;
        enableCMP20LazyLoad = b;
        sendAttributeChangeNotification("EnableCMP20LazyLoad", "java.lang.Boolean",
                                        Boolean.valueOf(old), Boolean.valueOf(b));
    }

    public String getDefaultEntityPersistenceDataSource() {
        return defaultEntityPersistenceDataSource;
    }

    public void setDefaultEntityPersistenceDataSource(String name) {
        String old = defaultEntityPersistenceDataSource;
        defaultEntityPersistenceDataSource = name;
        sendAttributeChangeNotification("DefaultEntityPersistenceDataSource", "java.lang.String", old, name);
    }

    public String getUnknownPKColumnName() {
        return unknownPKColumnName;
    }

    public void setUnknownPKColumnName(String name) {
        String old = unknownPKColumnName;
        unknownPKColumnName = name;
        sendAttributeChangeNotification("UnknownPKColumnName", "java.lang.String", old, name);
    }
}
