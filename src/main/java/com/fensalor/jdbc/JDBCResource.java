/*
 * Runs one configured JDBC data source as a managed service. The attribute setters only edit a
 * DataSourceConfig and send change notifications. startService turns that configuration into a
 * running pool: it loads the driver class, wraps it in a managed connection factory chosen by the
 * driver object's type, sets up a ConnectionPool behind a ConnectionManagerImpl, binds a
 * JdbcDataSource into JNDI, may export a CORBA remote data source, and registers a JDBCDataSource
 * MBean and JDBCStats built over the pool's statistics. stopService removes the JNDI binding, the
 * remote export and the MBean, but keeps the pool, manager and data source object so the next
 * start reuses them. The runtime statistics getters read objects that exist only after a start.
 */
package com.fensalor.jdbc;

import com.fensalor.connector.cxmgr.ConnectionManagerImpl;
import com.fensalor.connector.cxmgr.ConnectionPool;
import com.fensalor.corba.ORBManager;
import com.fensalor.jdbc.adapter.CPDSManagedConnectionFactory;
import com.fensalor.jdbc.adapter.DSManagedConnectionFactory;
import com.fensalor.jdbc.adapter.DriverManagedConnectionFactory;
import com.fensalor.jdbc.adapter.JdbcDataSource;
import com.fensalor.jdbc.adapter.JdbcManagedConnectionFactory;
import com.fensalor.jdbc.adapter.XADSManagedConnectionFactory;
import com.fensalor.jdbc.rmi.DataSourceProxy;
import com.fensalor.jdbc.rmi.RemoteDataSource;
import com.fensalor.jdbc.rmi.RemoteDataSourceImpl;
import com.fensalor.jdbc.trace.JDBCActiveConnInfo;
import com.fensalor.logging.Logger;
import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.server.J2EEServer;
import com.fensalor.service.Service;
import com.fensalor.transaction.TransactionService;
import com.fensalor.transaction.ots.RecoveryManager;
import com.fensalor.util.FileUtil;
import com.fensalor.util.StringManager;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Principal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.management.ObjectName;
import javax.management.j2ee.statistics.Stats;
import javax.management.openmbean.CompositeData;
import javax.naming.InitialContext;
import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.omg.CORBA.ORB;

/**
 * The implementation of a standard MBean for a JDBC data source.
 */
public class JDBCResource extends Service implements JDBCResourceMBean {
    /**
     * Owning service. It is told when this resource starts, stops or is removed, and it supplies
     * the active-connection trace flag when the data source object is first created.
     */
    private JDBCService service;
    /**
     * Source of every configurable attribute. The setters below write only here, so pool, driver
     * and JNDI changes take effect at the next startService.
     */
    private DataSourceConfig config;
    /**
     * Every setter sets this flag, and the ends of startService and stopService clear it.
     */
    private boolean isModified;             //Whether this resource was modified

    /**
     * stopService unbinds this name rather than config's current JNDI name, because setJndiName
     * may have changed the config while the resource was running.
     */
    private String boundName;               //Bound JNDI name of data source
    private ManagedConnectionFactory mcf;   //Managed connection factory
    /**
     * The pool and its manager are created together on the first start and kept across stop and
     * restart; later starts only reapply settings to them.
     */
    private ConnectionPool cxPool;          //Connection pool
    private ConnectionManagerImpl cxManager;//Connection manager
    /**
     * Created on the first start and reused afterwards, so a restart binds the same object again.
     */
    private JdbcDataSource dataSourceObj;   //Data source object
    private RemoteDataSource remoteDataSource;//Remote data source object
    /**
     * Null when no remote ACL is set or the export failed; getDataSourceProxy checks this to
     * decide whether it can build a remote stub.
     */
    private String remoteDataSourceIOR;     //IOR of remote data source object
    private JDBCDataSource jdbcDataSource;  //Data source MBean
    /**
     * Built in startService over the pool's statistics. The runtime getters below dereference it,
     * so they need a completed start.
     */
    private JDBCStats jdbcStats;            //Statistics

    /**
     * Set from the factory each time createManagedConnectionFactory runs, and false until the
     * first start has built a factory.
     */
    private boolean driverPoolingSupport;   //Whether the JDBC driver supports statement cache

    private static StringManager sm = StringManager.getManager();

    /**
     * Constructor.
     * @param service The JDBC service
     * @param config The data source configuration
     */
    public JDBCResource(JDBCService service, DataSourceConfig config) {
        this.service = service;
        this.config = config;
        // Each data source logs under its own logger name. For example, a config named "orders"
        // logs as "JDBC.orders".
        setLogger(Logger.getLogger("JDBC." + config.getName()));
    }

    //
    // MBean management
    //

    public String getJ2eeType() {
        return "JDBCResource";
    }

    public String getName() {
        return config.getName();
    }

    public ObjectName getParent() {
        return J2EEServer.OBJECT_NAME;
    }

    public String[] getJdbcDataSources() {
        // Before the data source MBean is registered in startService, and after stopService clears
        // it, no names are reported; otherwise the result holds exactly one name.
        if (jdbcDataSource == null) {return new String[0];}
        String[] names = new String[1];
        names[0] = jdbcDataSource.getObjectName();
        return names;
    }

    //
    // Data source configuration
    //

    public DataSourceConfig getConfig() {
        return config;
    }

    public boolean isModified() {
        return isModified;
    }

    public void setModified(boolean isModified) {
        this.isModified = isModified;
    }

    public String getDescription() {
        return config.getDescription();
    }
    public void setDescription(String newDescription) {
        // The old value is read before the config is updated so the notification carries both
        // values; every attribute setter below follows the same read, write, flag, notify order.
        String description = config.getDescription();
        config.setDescription(newDescription);
        isModified = true;

        //
        //Send an attribute change notification
        //
        sendAttributeChangeNotification("Description", "java.lang.String", description, newDescription);
    }

    public String getJndiName() {
        return config.getJndiName();
    }
    public void setJndiName(String newJndiName) {
        String jndiName = config.getJndiName();
        config.setJndiName(newJndiName);
        isModified = true;

        //
        //Send an attribute change notification
        //
        sendAttributeChangeNotification("JndiName", "java.lang.String", jndiName, newJndiName);
    }

    public String getDriverClassName() {
        return config.getDriverClassName();
    }
    public void setDriverClassName(String newDriverClassName) {
        String driverClassName = config.getDriverClassName();
        config.setDriverClassName(newDriverClassName);
        isModified = true;

        //
        //Send an attribute change notification
        //
        sendAttributeChangeNotification("DriverClassName", "java.lang.String", driverClassName, newDriverClassName);
    }

    public String getDriverClassPath() {
        return config.getDriverClassPath();
    }
    public void setDriverClassPath(String newDriverClassPath) {
        String driverClassPath = config.getDriverClassPath();
        config.setDriverClassPath(newDriverClassPath);
        isModified = true;

        //
        //Send an attribute change notification
        //
        sendAttributeChangeNotification("DriverClassPath", "java.lang.String", driverClassPath, newDriverClassPath);
    }

    public String getConnectionURL() {
        return config.getConnectionURL();
    }
    public void setConnectionURL(String newConnectionURL) {
        String connectionURL = config.getConnectionURL();
        config.setConnectionURL(newConnectionURL);
        isModified = true;

        //
        //Send an attribute change notification
        //
        sendAttributeChangeNotification("ConnectionURL", "java.lang.String", connectionURL, newConnectionURL);
    }

    public int getMaxStatements() {
        return config.getMaxStatements();
    }
    public void setMaxStatements(int newMaxStatements) {
        int maxStatements = config.getMaxStatements();
        // MaxStatements becomes the factory's statement cache size at the next start, unless a
        // stmt-cache-size connection property overrides it.
        config.setMaxStatements(newMaxStatements);
        isModified = true;

        //
        //Send an attribute change notification
        //
        sendAttributeChangeNotification("MaxStatements", "java.lang.Integer", maxStatements, newMaxStatements);
    }

    public boolean getStatementDriverPooling() {
        // Reports true only when the config asks for driver pooling and the last created factory
        // found driver support. The setter stores the requested value as given, so a read right
        // after a write can differ from what was written.
        return config.getStatementDriverPooling() && driverPoolingSupport;
    }
    public void setStatementDriverPooling(boolean enabled) {
        boolean statementDriverPooling = config.getStatementDriverPooling();
        config.setStatementDriverPooling(enabled);
        isModified = true;

        //
        //Send an attribute change notification
        //
        sendAttributeChangeNotification("StatementDriverPooling", "java.lang.Boolean", statementDriverPooling, enabled);
    }

    public Properties getConnectionProperties() {
        return config.getConnectionProperties();
    }
    public String getConnectionProperty(String key) {
        return config.getConnectionProperty(key);
    }
    public void setConnectionProperty(String key, String value) {
        // Connection-property changes send null old and new values, so listeners learn only that
        // the property set changed, not which key changed.
        config.setConnectionProperty(key, value);
        isModified = true;

        //
        //Send an attribute change notification
        //
        sendAttributeChangeNotification("ConnectionProperties", "java.util.Properties", null, null);
    }
    public void removeConnectionProperty(String key) {
        config.removeConnectionProperty(key);
        isModified = true;

        //
        //Send an attribute change notification
        //
        sendAttributeChangeNotification("ConnectionProperties", "java.util.Properties", null, null);
    }
    public void removeAllConnectionProperties() {
        config.removeAllConnectionProperties();
        isModified = true;

        //
        //Send an attribute change notification
        //
        sendAttributeChangeNotification("ConnectionProperties", "java.util.Properties", null, null);
    }

    public Principal[] getRemoteACL() {
        return config.getRemoteACL();
    }
    public void setRemoteACL(Principal[] remoteACL) {
        // A null or empty ACL means startService exports no remote data source; the old array is
        // passed unchanged as the notification's old value.
        Principal[] acl = config.getRemoteACL();
        config.setRemoteACL(remoteACL);
        isModified = true;

        //
        //Send an attribute change notification
        //
        sendAttributeChangeNotification("RemoteACL", "java.security.Principal[]", acl, remoteACL);
    }

    public int getIdleTimeout() {
        return config.getIdleTimeout();
    }
    public void setIdleTimeout(int newIdleTimeout) {
        // The idle timeout, the two wait times and the pool sizes are pushed into the pool only in
        // startService, so changing them on a running resource does not resize it.
        int idleTimeout = config.getIdleTimeout();
        config.setIdleTimeout(newIdleTimeout);
        isModified = true;

        //
        //Send an attribute change notification
        //
        sendAttributeChangeNotification("IdleTimeout", "java.lang.Integer", new Integer(idleTimeout), new Integer(newIdleTimeout));
    }
    public int getMinWaitTime() {
        return config.getMinWaitTime();
    }
    public void setMinWaitTime(int newMinWaitTime) {
        int minWaitTime = config.getMinWaitTime();
        config.setMinWaitTime(newMinWaitTime);
        isModified = true;

        //
        //Send an attribute change notification
        //
        sendAttributeChangeNotification("MinWaitTime", "java.lang.Integer", new Integer(minWaitTime), new Integer(newMinWaitTime));
    }
    public int getMaxWaitTime() {
        return config.getMaxWaitTime();
    }
    public void setMaxWaitTime(int newMaxWaitTime) {
        int maxWaitTime = config.getMaxWaitTime();
        config.setMaxWaitTime(newMaxWaitTime);
        isModified = true;

        //
        //Send an attribute change notification
        //
        sendAttributeChangeNotification("MaxWaitTime", "java.lang.Integer", new Integer(maxWaitTime), new Integer(newMaxWaitTime));
    }
    public int getMinFreePoolSize() {
        return config.getMinFreePoolSize();
    }
    public void setMinFreePoolSize(int newMinFreePoolSize) {
        int minFreePoolSize = config.getMinFreePoolSize();
        config.setMinFreePoolSize(newMinFreePoolSize);
        isModified = true;

        //
        //Send an attribute change notification
        //
        sendAttributeChangeNotification("MinFreePoolSize", "java.lang.Integer", new Integer(minFreePoolSize), new Integer(newMinFreePoolSize));
    }
    public int getMaxFreePoolSize() {
        return config.getMaxFreePoolSize();
    }
    public void setMaxFreePoolSize(int newMaxFreePoolSize) {
        int maxFreePoolSize = config.getMaxFreePoolSize();
        config.setMaxFreePoolSize(newMaxFreePoolSize);
        isModified = true;

        //
        //Send an attribute change notification
        //
        sendAttributeChangeNotification("MaxFreePoolSize", "java.lang.Integer", new Integer(maxFreePoolSize), new Integer(newMaxFreePoolSize));
    }
    public int getMaxPoolSize() {
        return config.getMaxPoolSize();
    }
    public void setMaxPoolSize(int newMaxPoolSize) {
        int maxPoolSize = config.getMaxPoolSize();
        config.setMaxPoolSize(newMaxPoolSize);
        isModified = true;

        //
        //Send an attribute change notification
        //
        sendAttributeChangeNotification("MaxPoolSize", "java.lang.Integer", new Integer(maxPoolSize), new Integer(newMaxPoolSize));
    }
    public int getInitialPoolSize() {
        return config.getInitialPoolSize();
    }
    public void setInitialPoolSize(int newInitialPoolSize) {
        int initialPoolSize = config.getInitialPoolSize();
        // The initial pool size also sets how many connections initializeConnectionPool opens and
        // closes right after a start.
        config.setInitialPoolSize(newInitialPoolSize);
        isModified = true;

        //
        //Send an attribute change notification
        //
        sendAttributeChangeNotification("InitialPoolSize", "java.lang.Integer", new Integer(initialPoolSize), new Integer(newInitialPoolSize));
    }

    //
    // Data source runtime states
    //

    public Stats getStats() {
        // Null until the first startService.
        return jdbcStats;
    }

    public CompositeData getStatsData() {
        // Reads the pool directly rather than through jdbcStats; cxPool is null until the first
        // start.
        return cxPool.getStatsData();
    }

    public long getWaitCount() {
        // The wait and use getters read the time statistics that JDBCStats exposes over the pool
        // statistics.
        return jdbcStats.getWaitTime().getCount();
    }

    public long getMinTimeWaited() {
        return jdbcStats.getWaitTime().getMinTime();
    }

    public long getMaxTimeWaited() {
        return jdbcStats.getWaitTime().getMaxTime();
    }

    public long getTotalTimeWaited() {
        return jdbcStats.getWaitTime().getTotalTime();
    }

    public int getWaitingThreadCount() {
        // Range statistics are held as long and narrowed to int here and in the other count
        // getters below.
        return (int)jdbcStats.getWaitingThreadCount().getCurrent();
    }

    public int getMaxWaitingThreadCount() {
        return (int)jdbcStats.getWaitingThreadCount().getHighWaterMark();
    }

    public long getUseCount() {
        return jdbcStats.getUseTime().getCount();
    }

    public long getMinTimeUsed() {
        return jdbcStats.getUseTime().getMinTime();
    }

    public long getMaxTimeUsed() {
        return jdbcStats.getUseTime().getMaxTime();
    }

    public long getTotalTimeUsed() {
        return jdbcStats.getUseTime().getTotalTime();
    }

    public long getCreateCount() {
        return jdbcStats.getCreateCount().getCount();
    }

    public long getCloseCount() {
        return jdbcStats.getCloseCount().getCount();
    }

    public int getCurrentConnectionCount() {
        return (int)jdbcStats.getPoolSize().getCurrent();
    }

    public int getMaxConnectionCount() {
        return (int)jdbcStats.getPoolSize().getHighWaterMark();
    }

    public int getCurrentAvailableConnectionCount() {
        return (int)jdbcStats.getFreePoolSize().getCurrent();
    }

    public int getMaxAvailableConnectionCount() {
        return (int)jdbcStats.getFreePoolSize().getHighWaterMark();
    }

    //
    // Implementation
    //

    public ManagedConnectionFactory getManagedConnectionFactory() {
        // Replaced by a new factory on every start.
        return mcf;
    }

    public ConnectionManager getConnectionManager() {
        return cxManager;
    }

    public DataSource getDataSourceObject() {
        return dataSourceObj;
    }

    public DataSource getDataSourceProxy() {
        RemoteDataSource ds = null;
        if (remoteDataSourceIOR != null) {
            try {
                // A stub is rebuilt from the stored IOR on each call. Any exception while
                // narrowing is swallowed and leaves ds null.
                ds = (RemoteDataSource)PortableRemoteObject.narrow(
                        ORBManager.getORB().string_to_object(
                                remoteDataSourceIOR), RemoteDataSource.class);
            } catch (Exception e) {
            }
        }
        // The proxy is returned even without a remote reference; it then carries only the data
        // source name and a null remote object.
        return new DataSourceProxy(getName(), ds);
    }

    public JDBCDataSource getJDBCDataSource() {
        return jdbcDataSource;
    }

    /**
     * Synchronized so two concurrent starts cannot both build the pool and bind the name.
     */
    protected synchronized void startService() throws Exception {
        //Check jndi name
        String jndiName = config.getJndiName();
        // A null or empty JNDI name aborts the start before the factory, the pool or the binding
        // are created.
        if (jndiName == null || jndiName.length() == 0) {
            throw new Exception(sm.get("NO_JNDI_NAME"));
        }

        //Create managed connection factory
        mcf = createManagedConnectionFactory();

        //Create connection pool and connection manager
        if (cxManager == null) {
            // Reached only on the first start; later starts keep the existing pool and manager and
            // fall through to the settings below.
            cxPool = new ConnectionPool();
            cxManager = new ConnectionManagerImpl();
            cxManager.setConnectionPool(cxPool);
        }
        // These settings are reapplied on every start, so config changes made while stopped reach
        // the existing pool.
        cxManager.setJndiName(jndiName);
        cxPool.setIdleTimeout(config.getIdleTimeout());
        cxPool.setWaitTime(config.getMinWaitTime(), config.getMaxWaitTime());
        cxPool.setPoolSize(config.getMinFreePoolSize(), config.getMaxFreePoolSize(),
                config.getMaxPoolSize(), config.getInitialPoolSize());

        //Check transaction support level
        String transactionSupport = null;
        // The transaction-support key is taken out of the Properties that getConnectionProperties
        // returns. Values are compared ignoring case: "XA" gives XATransaction. An unrecognised
        // value such as "none" matches nothing and falls to the default below.
        String temp = (String)config.getConnectionProperties().remove("transaction-support");
        if (temp != null) {
            if (temp.equalsIgnoreCase("xa")) {
                transactionSupport = "XATransaction";
            } else if (temp.equalsIgnoreCase("local")) {
                transactionSupport = "LocalTransaction";
            } else if (temp.equalsIgnoreCase("no")) {
                transactionSupport = "NoTransaction";
            }
        }
        if (transactionSupport == null) {
            // The default is XATransaction when the factory wraps an XADataSource, and
            // LocalTransaction for the Driver, ConnectionPoolDataSource and DataSource factories.
            if (mcf instanceof XADSManagedConnectionFactory) {
                transactionSupport = "XATransaction";
            } else {
                transactionSupport = "LocalTransaction";
            }
        }
        cxManager.setTransactionSupportLevel(transactionSupport);

        //Start connection pool
        cxPool.start();

        //Create data source object
        if (dataSourceObj == null) {
            // Created only once. It keeps the trace flag read at that time, even if the service's
            // setting changes before a later restart.
            dataSourceObj = new JdbcDataSource(this, service.getEnableActiveConnTrace());
        }

        //Create remote data source
        Principal[] remoteACL = config.getRemoteACL();
        // A remote object is exported only for a non-empty ACL. An export failure is logged inside
        // createRemoteDataSource and does not stop the start.
        if (remoteACL != null && remoteACL.length > 0) {
            createRemoteDataSource(dataSourceObj, remoteACL);
        }

        //Bind to jndi
        new InitialContext().bind(jndiName, dataSourceObj);
        // Recorded only after the bind succeeds, so stopService unbinds exactly the name that was
        // bound.
        boundName = jndiName;

        //Create data source MBean
        jdbcDataSource = new JDBCDataSource(this);
        // With a null ObjectName, the JMX server takes the name from the MBean's own registration
        // callback.
        getMBeanServer().registerMBean(jdbcDataSource, null);

        //Create statistics
        jdbcStats = new JDBCStats(cxPool.getStats());
        // Built after the MBean is registered so the statistics can point at that MBean's object
        // name.
        jdbcStats.setJdbcDataSource(jdbcDataSource.getObjectName());

        //Notify the service, mark as running and initialize connection pool
        service.jdbcResourceStarted(this);
        isModified = false;
        state = 1;
        // Runs last. An SQLException while opening the initial connections is only logged, so a
        // database that is unreachable at start still leaves the resource started.
        initializeConnectionPool();
    }

    /**
     * Each cleanup step swallows its own exception so the steps after it still run. The pool is
     * stopped first, before the data source is unbound.
     */
    protected void stopService() throws Exception {
        //Stop connection pool
        cxPool.stop();

        //Unbind from jndi
        try {
            new InitialContext().unbind(boundName);
        } catch (Exception e) { }

        //Destroy remote data source
        if (remoteDataSource != null) {
            try {
                PortableRemoteObject.unexportObject(remoteDataSource);
            } catch (Exception e) {
            } finally {
                // Both fields are cleared even when unexport fails, so getDataSourceProxy stops
                // producing remote stubs.
                remoteDataSource = null;
                remoteDataSourceIOR = null;
            }
        }

        //Destroy data source MBean
        if (jdbcDataSource != null) {
            try {
                getMBeanServer().unregisterMBean(jdbcDataSource.objectName());
            } catch (Exception e) {
            } finally {
                // Cleared so getJdbcDataSources reports no names while stopped.
                jdbcDataSource = null;
            }
        }

        //Reset
        service.jdbcResourceStopped(this);
        // cxPool, cxManager, dataSourceObj, mcf and jdbcStats are left in place, which lets the
        // next startService reuse the pool and the data source object.
        isModified = false;
    }

    public void remove() throws Exception {
        // Unregisters this resource's own MBean and tells the service. It does not call
        // stopService.
        getMBeanServer().unregisterMBean(objectName());
        service.jdbcResourceRemoved(this);
    }

    /**
     * Builds a new factory on every start from the driver class, the optional class path, the URL,
     * the connection properties and MaxStatements.
     */
    private ManagedConnectionFactory createManagedConnectionFactory()
            throws Exception {
        //Check required properties
        String className = config.getDriverClassName();
        String classPath = config.getDriverClassPath();
        DataSource ds = null;
        String url = config.getConnectionURL();
        Properties props = config.getConnectionProperties();
        int maxStatements = config.getMaxStatements();
        // The driver class is mandatory here. The connection URL is checked later and only on the
        // Driver path.
        if (className == null || className.length() == 0) {
            throw new Exception(sm.get("NO_DRIVER_CLASS"));
        }

        //Load JDBC driver
        Class cls;
        try {
            //If class path is specified, create a class loader which uses the
            //specified class path to load the JDBC driver class.
            if (classPath != null && classPath.length() > 0) {
                // The class path string is turned into URLs for a new URLClassLoader, whose parent
                // is the system class loader. Each start that uses a class path therefore loads
                // the driver through a new loader.
                URL[] urls = FileUtil.getClassPath(classPath);
                cls = new URLClassLoader(urls).loadClass(className);
            } else {
                // Without a class path, Class.forName resolves the name through the loader that
                // loaded JDBCResource.
                cls = Class.forName(className);
            }
        } catch (ClassNotFoundException e) {
            // Only a missing class is turned into the localized message; other loading or
            // instantiation errors propagate unchanged and fail the start.
            throw new Exception(sm.get("LOAD_DRIVER_FAILED", className));
        }

        //Create JDBC driver object
        Object obj = cls.newInstance();

        //Create the managed connection factory matching the driver object type
        JdbcManagedConnectionFactory factory;
        // The driver object comes from the class's public no-argument constructor. These seven
        // tuning keys are removed from props before props reach the factory, so they are never
        // passed to the driver or to bean setters.
        String charsetFixup = (String)props.remove("charset-fixup");
        String isSameRMOverrideValue = (String)props.remove("isSameRM-override-value");
        String isolationLevel = (String)props.remove("isolation-level");
        String stmtCacheSize = (String)props.remove("stmt-cache-size");
        String testBeforeReused = (String)props.remove("test-before-reused");
        String testCommand = (String)props.remove("test-command");
        String preFetchSize = (String)props.remove("pre-fetch-size");
        // The type checks run in this order. A class that implements several interfaces gets the
        // first match: one implementing both XADataSource and DataSource gets an XA factory.
        if (obj instanceof Driver) {
            factory = createDriverManagedConnectionFactory((Driver)obj, url, props);
        } else if (obj instanceof XADataSource) {
            factory = createXADSManagedConnectionFactory((XADataSource)obj, url, props);
        } else if (obj instanceof ConnectionPoolDataSource) {
            factory = createCPDSManagedConnectionFactory(
                                (ConnectionPoolDataSource)obj, url, props);
        } else if (obj instanceof DataSource) {
            factory = createDSManagedConnectionFactory((DataSource)obj, url, props);
        } else {
            // Any other class, for example one that implements none of the four JDBC types, fails
            // the start with the class name in the message.
            throw new Exception(sm.get("INVALID_DRIVER_CLASS", className));
        }
        //Set charset fixup
        if (charsetFixup != null) {
            factory.setCharsetFixup(charsetFixup);
        }

        //Set isSameRM override value
        if (isSameRMOverrideValue != null) {
            // Boolean.valueOf yields true only for "true", ignoring case; any other text,
            // including "yes", gives false.
            factory.setIsSameRMOverrideValue(Boolean.valueOf(isSameRMOverrideValue));
        }

        //Set isolation level
        if (isolationLevel != null) {
           // A blank value maps to -1. An unrecognised name throws ResourceException, which fails
           // the start.
           factory.setIsolationLevel(getIsolationLevelInt(isolationLevel));
        }

        //Set prepared statement cache size
        if (stmtCacheSize != null) {
            // An explicit stmt-cache-size overrides MaxStatements: with MaxStatements 50 and
            // stmt-cache-size "20", the cache size is 20. Non-numeric text throws
            // NumberFormatException and fails the start.
            factory.setStmtCacheSize(Integer.parseInt(stmtCacheSize));
        } else {
            factory.setStmtCacheSize(maxStatements);
        }

        // Set test before reused
        if (testBeforeReused != null) {
            factory.setTestBeforeReused(Boolean.valueOf(testBeforeReused));
        }

        // Set test command
        if (testCommand != null && testCommand.length() > 0) {
            // An empty test command is ignored, leaving the factory's own setting.
            factory.setTestCommand(testCommand);
        }

        // Set prefetch size
        if (preFetchSize != null) {
            factory.setPreFetchSize(Integer.parseInt(preFetchSize));
        }

        // The factory is linked to this resource before the two support checks run, and the check
        // result replaces driverPoolingSupport on every start.
        factory.setResource(this);
        factory.checkJdbc40Support();
        driverPoolingSupport = factory.checkStatementDriverPoolingSupport();
        return (ManagedConnectionFactory)factory;
    }

    private JdbcManagedConnectionFactory createDriverManagedConnectionFactory(
            Driver driver, String connectionURL, Properties connectionProperties)
            throws Exception {
        //Check required properties
        if (connectionURL == null || connectionURL.length() == 0) {
            // Only the Driver path requires a URL, because the driver has no bean properties to
            // carry one.
            throw new Exception(sm.get("NO_CONNECTION_URL"));
        }

        //Create driver managed connection factory
        DriverManagedConnectionFactory factory =
            new DriverManagedConnectionFactory(driver, log);
        factory.setConnectionURL(connectionURL);
        // On this path the remaining connection properties go to the factory as a whole, not
        // through bean setters.
        factory.setConnectionProperties(connectionProperties);
        return (JdbcManagedConnectionFactory)factory;
    }

    private JdbcManagedConnectionFactory createDSManagedConnectionFactory(
            DataSource ds, String connectionURL, Properties connectionProperties)
            throws Exception {
        if (connectionURL != null) {
            // For data-source drivers, the URL is applied as a bean property named ConnectionURL,
            // matched ignoring case. If the bean has no such writable property, only a warning is
            // logged.
            connectionProperties.setProperty("ConnectionURL", connectionURL);
        }
        // Every remaining property is applied through a setter before the factory is built. A
        // property the bean lacks is skipped with a log entry rather than failing.
        setJavaBeanProperties(ds, connectionProperties);
        return (JdbcManagedConnectionFactory)new DSManagedConnectionFactory(ds, log);
    }

    private JdbcManagedConnectionFactory createCPDSManagedConnectionFactory(
            ConnectionPoolDataSource cpds, String connectionURL, Properties connectionProperties)
            throws Exception {
        if (connectionURL != null) {
            connectionProperties.setProperty("ConnectionURL", connectionURL);
        }
        setJavaBeanProperties(cpds, connectionProperties);
        return (JdbcManagedConnectionFactory)new CPDSManagedConnectionFactory(cpds, log);
    }

    private JdbcManagedConnectionFactory createXADSManagedConnectionFactory(
            XADataSource xads, String connectionURL, Properties connectionProperties)
            throws Exception {
        if (connectionURL != null) {
            connectionProperties.setProperty("ConnectionURL", connectionURL);
        }
        setJavaBeanProperties(xads, connectionProperties);
        // Standalone XA recovery runs while the factory is created, on every start, and only when
        // the transaction service's log is disabled.
        if (!TransactionService.getInstance().getEnableTxLog()) {
            recover(xads);
        }
        return (JdbcManagedConnectionFactory)new XADSManagedConnectionFactory(xads, log);
    }

    /**
     * Every failure inside recover is logged, and none reaches the caller, so recovery problems
     * never stop the start.
     */
    private void recover(XADataSource xads) {
        XAConnection xaConnection = null;
        try {
            xaConnection = xads.getXAConnection();
            XAResource xaResource = xaConnection.getXAResource();
            // Passing the start and end scan flags together asks for all prepared branch Xids in a
            // single call.
            Xid[] xids = xaResource.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
            if (xids != null && xids.length > 0) {
                ((CountStatisticImpl)RecoveryManager.stats().getNeedRecoveredStandaloneXAResourceCount()).add(xids.length);
                int forgottenCount = 0;
                int failedCount = 0;
                for (Xid xid : xids) {
                    try {
                        // Every in-doubt branch is rolled back; none is committed here.
                        xaResource.rollback(xid);
                        RecoveryManager.stats().addRolledbackStandaloneXAResourceCount();
                    } catch (XAException e2) {
                        // XA_HEURCOM, XA_HEURHAZ and XA_HEURMIX report a heuristic outcome the
                        // resource already chose, so the branch is forgotten. Any other error code
                        // is logged and counted as failed.
                        if (e2.errorCode != XAException.XA_HEURCOM
                                && e2.errorCode != XAException.XA_HEURHAZ
                                && e2.errorCode != XAException.XA_HEURMIX) {
                            log.error("XA recover failed", e2);
                            ++failedCount;
                        } else {
                            xaResource.forget(xid);
                            ++forgottenCount;
                            RecoveryManager.stats().addForgottenStandaloneXAResourceCount();
                        }
                    }
                }
                // Rolled-back count = found - forgotten - failed. For example, 5 Xids with 1
                // heuristic and 1 failure log "Rolledback 3".
                log.info("*** Recovery ***: Rolledback " + (xids.length-forgottenCount-failedCount) + " XA transaction branches.");
                if (forgottenCount > 0) {
                    log.info("*** Recovery ***: Forgot " + forgottenCount + " XA transaction branches.");
                }
            }
        } catch (Exception e) {
            // This also covers a failure to open the XA connection or to run the scan; the start
            // continues either way.
            log.error("XA recover failed", e);
        } finally {
            if (xaConnection != null) {
                try {
                    // The connection opened for recovery is always closed, and a close error is
                    // ignored.
                    xaConnection.close();
                } catch (Exception e) { }
            }
        }
    }

    private void setJavaBeanProperties(Object obj, Properties props) throws Exception {
        //Get class info
        BeanInfo bi = Introspector.getBeanInfo(obj.getClass());
        PropertyDescriptor[] pds = bi.getPropertyDescriptors();

        //Set properties
        Iterator iter = props.entrySet().iterator();
        // Each key and value is cast to String before the property is matched and set.
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry)iter.next();
            setJavaBeanProperty(obj, pds, (String)entry.getKey(), (String)entry.getValue());
        }
    }

    private void setJavaBeanProperty(Object obj, PropertyDescriptor[] pds,
            String propName, String value) throws Exception {
        PropertyDescriptor pd = null;
        for (int i = 0; i < pds.length; i++) {
            // Names match ignoring case, and the first match wins: a key "connectionurl" sets a
            // bean property named "connectionURL".
            if(propName.equalsIgnoreCase(pds[i].getName())) {
                pd = pds[i];
                break;
            }
        }
        // An unknown or read-only property is skipped with a warning rather than failing the
        // start.
        if (pd == null || pd.getWriteMethod() == null) {
            log.warning(sm.get("PROPERTY_NOT_FOUND", propName));
            return;
        }
        // A null result means the value could not be converted; it is logged and skipped. A
        // NumberFormatException from convert is not caught and fails the start.
        Object arg = convert(pd.getPropertyType(), value);
        if (arg == null) {
            log.error(sm.get("INVALID_PROPERTY_TYPE", propName));
            return;
        }
        try {
            // Exceptions thrown by the setter are logged with their cause and not rethrown. An
            // IllegalAccessException from invoke propagates to the caller.
            pd.getWriteMethod().invoke(obj, arg);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            log.error(t.getMessage(), t);
        }
    }

    /**
     * Converts text to the setter's parameter type. A null result tells the caller to skip the
     * property.
     */
    private static Object convert(Class type, String value) {
        if (value == null) {
            return null;
        }
        if (type == String.class) {
            return value;
        }
        // A setter taking Object receives the raw string.
        if (type == Object.class) {
            return value;
        }
        if (type == Boolean.class || type == boolean.class) {
            // Boolean parsing accepts only "true", ignoring case; everything else gives false.
            return Boolean.valueOf(value);
        }
        if (type == Byte.class || type == byte.class) {
            return Byte.valueOf(value);
        }
        if (type == Character.class || type == char.class) {
            // A char property takes the first character, so "abc" gives 'a'; an empty string gives
            // null.
            return value.length() > 0 ? new Character(value.charAt(0)) : null;
        }
        if (type == Short.class || type == short.class) {
            return Short.valueOf(value);
        }
        if (type == Integer.class || type == int.class) {
            // Numeric parsing throws NumberFormatException on bad text, for example "ten" for an
            // int property.
            return Integer.valueOf(value);
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(value);
        }
        if (type == Float.class || type == float.class) {
            return Float.valueOf(value);
        }
        if (type == Double.class || type == double.class) {
            return Double.valueOf(value);
        }
        // Any other type goes to a registered PropertyEditor. When none is registered, null is
        // returned, and setJavaBeanProperty logs the property as having an invalid type.
        PropertyEditor pe = PropertyEditorManager.findEditor(type);
        if (pe != null) {
            pe.setAsText(value);
            return pe.getValue();
        }
        return null;
    }

    private void createRemoteDataSource(DataSource ds, Principal[] remoteACL) {
        //Create remote data source
        try {
            // The remote object wraps the local data source together with the ACL.
            remoteDataSource = new RemoteDataSourceImpl(ds, remoteACL);
            Tie tie = Util.getTie(remoteDataSource);
            ORB orb = ORBManager.getORB();
            tie.orb(orb);
            // The Tie of the remote object is attached to the shared ORB, and its reference is
            // stringified into the IOR that getDataSourceProxy later narrows.
            remoteDataSourceIOR = orb.object_to_string(tie.thisObject());
        } catch (Exception e) {
            log.warning("Cannot create remote data source reference", e);
            // On failure, any half-exported object is unexported and both fields are cleared,
            // leaving the resource without a remote data source.
            if (remoteDataSource != null) {
                try {
                    PortableRemoteObject.unexportObject(remoteDataSource);
                } catch (Exception e2) {
                } finally {
                    remoteDataSource = null;
                    remoteDataSourceIOR = null;
                }
            }
        }
    }

    private void initializeConnectionPool() {
        Connection[] connections = null;
        int i = 0;
        try {
            // Borrows InitialPoolSize connections through the data source and then closes every
            // one obtained. With size 0, nothing is opened.
            i = config.getInitialPoolSize();
            connections = new Connection[i];
            for (int j = 0; j < i; j++) {
                // If the second of three requests throws, the loop stops; slot 0 holds a
                // connection and slots 1 and 2 stay null.
                connections[j] = dataSourceObj.getConnection();
            }
        } catch (SQLException e) {
            log.error("Failed to initialize connection pool", e);
        } finally {
            if (connections != null) {
                // The close pass walks all i slots, skips nulls and ignores close errors, so in
                // that example only slot 0 is closed.
                for (int j = 0; j < i; j++) {
                    try {
                        if (connections[j] != null) {
                            connections[j].close();
                        }
                    } catch (SQLException e) {
                    }
                }
            }
        }
    }

    public Collection<JDBCActiveConnInfo> getActives(long threshold) {
        // Delegates to the data source object, which exists only after the first start.
        return dataSourceObj.getActives(threshold);
    }

    private static int getIsolationLevelInt(String value)
        throws ResourceException {
        // A null or blank value returns -1, and the caller passes that value to the factory
        // unchanged.
        if (value == null) {
            return -1;
        }

        // Surrounding spaces are trimmed, so " Serializable " still matches serializable.
        value = value.trim();
        if (value.length() == 0) {
            return -1;
        }

        // Names compare ignoring case and map to the java.sql.Connection constants; for example,
        // "read-committed" gives TRANSACTION_READ_COMMITTED.
        if ("read-uncommitted".equalsIgnoreCase(value)) {
            return Connection.TRANSACTION_READ_UNCOMMITTED;
        } else if ("read-committed".equalsIgnoreCase(value)) {
            return Connection.TRANSACTION_READ_COMMITTED;
        } else if ("repeatable-read".equalsIgnoreCase(value)) {
            return Connection.TRANSACTION_REPEATABLE_READ;
        } else if ("serializable".equalsIgnoreCase(value)) {
            return Connection.TRANSACTION_SERIALIZABLE;
        }

        // Any other non-blank name fails with this ResourceException, which propagates out of
        // startService.
        throw new ResourceException(
            "Invalid transaction isolation; the transaction isolation level must be one of the following: read-uncommitted, read-committed, repeatable-read, serializable.");
    }
}
