package com.fensalor.server;

import com.fensalor.logging.LogManager;
import com.fensalor.logging.Logger;
import com.fensalor.management.J2EEManagedObject;
import com.fensalor.service.ServiceControlNotification;
import com.fensalor.service.ServiceIgnoredException;
import com.fensalor.service.ServiceInstance;
import com.fensalor.service.ServiceManager;
import com.fensalor.util.LauncherUtil;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * JSR-77 J2EEServer: starts the server in this JVM, runs it until it is shut down, and
 * stops it again.
 * <p>
 * The start sets the home, server root and server name in <code>Config</code>, reads the
 * logging configuration, creates the MBean server and the service manager, registers this
 * object and the JVM, loads and starts the services of <code>config/fensalor.conf</code>,
 * starts the configuration updater and the server life cycle listeners, and waits. The stop
 * runs the same steps back, once, whether asked over JMX, from the console or by the
 * shutdown hook.
 */
public class J2EEServer extends J2EEManagedObject implements J2EEServerMBean
{
    public static final String DEFAULT_SERVER_NAME = "fensalor";

    /**
     * Name of this server: the property com.fensalor.server.name, else the name of the
     * domain directory, else "fensalor".
     */
    public static final String SERVER_NAME = serverName();

    /**
     * JSR-77 name of the server: j2ee:j2eeType=J2EEServer,name=server name.
     */
    public static final ObjectName OBJECT_NAME = createObjectName(SERVER_NAME);

    public static final String SERVICE_CONFIG_FILE = "config/fensalor.conf";
    public static final String LOGGING_CONFIG_FILE = "config/logging.xml";

    private static final String INITIAL_CONTEXT_FACTORY = "com.fensalor.jndi.InitialContextFactory";
    private static final String URL_PKG_PREFIXES = "com.fensalor.naming.jndi.url";

    /**
     * JSR-77 types of the resources a server lists.
     */
    private static final String[] RESOURCE_TYPES = {
        "JCAResource", "JavaMailResource", "JDBCResource", "JMSResource",
        "JNDIResource", "JTAResource", "RMI_IIOPResource", "URLResource"
    };

    /**
     * JSR-77 types of the modules that may be deployed on their own.
     */
    private static final String[] MODULE_TYPES = {
        "EJBModule", "WebModule", "ResourceAdapterModule", "AppClientModule"
    };

    private static StringManager sm = StringManager.getManager();

    private Logger log;

    private volatile int state = STOPPED;
    private boolean useShutdownHook = false;

    private MBeanServer mbserver;
    private ServiceManager svcmgr;
    private JVM jvm;
    private J2EEDomain domain;
    private List<ServiceInstance> startedServices = Utils.newList();
    private ServerLifeCycleManager lifeCycleManager;

    private final Object shutdownLock = new Object();
    private final Object stopLock = new Object();
    private boolean shutdownRequested = false;
    private boolean stopped = false;

    public J2EEServer()
    {
        super("J2EEServer", SERVER_NAME, null);
    }

    private static String serverName()
    {
        String name = System.getProperty("com.fensalor.server.name");
        if (name == null || name.trim().length() == 0) {
            String root = System.getProperty("com.fensalor.domain.home");
            if (root != null && root.trim().length() != 0)
                name = new File(root).getAbsoluteFile().getName();
        }
        if (name == null || name.trim().length() == 0 || name.equals("."))
            name = DEFAULT_SERVER_NAME;
        return name;
    }

    private static ObjectName createObjectName(String name)
    {
        try {
            Hashtable<String,String> h = new Hashtable<String,String>();
            h.put("j2eeType", "J2EEServer");
            h.put("name", name);
            return new ObjectName(J2EE_DOMAIN, h);
        } catch (MalformedObjectNameException e) {
            throw new IllegalArgumentException("Invalid server name '" + name + "': " + e);
        }
    }

    /**
     * The main class of the child JVM that Main starts with -Dfensalor.interval.
     */
    public static void main(String[] argv)
    {
        J2EEServer server = new J2EEServer();
        server.setUseShutdownHook(true);

        LauncherUtil.prepareServerClassLoader();
        System.exit(server.startup(argv));
    }

    /**
     * With a shutdown hook, a JVM stopped by a signal stops the server first.
     */
    public void setUseShutdownHook(boolean useShutdownHook)
    {
        this.useShutdownHook = useShutdownHook;
    }

    /**
     * Starts the server and blocks until it is shut down.
     *
     * @return the exit code of the process: 0 after a normal shutdown, 1 when the start failed
     */
    public int startup(String[] argv)
    {
        // The launcher adds "-daemon true|false" (false for its first child); the server runs
        // alike either way. The hook waits for a start in progress to end, then stops what it started.
        if (useShutdownHook)
            Runtime.getRuntime().addShutdownHook(new Thread("ShutdownHook") {
                public void run() {
                    shutdown();
                    stopServer();
                }
            });

        try {
            synchronized (stopLock) {
                boot();
            }
        } catch (Throwable t) {
            if (log != null)
                log.fatal(sm.get("server.start.failed"), t);
            else
                t.printStackTrace();
            state = FAILED;
            stopServer();
            return 1;
        }

        synchronized (shutdownLock) {
            while (!shutdownRequested) {
                try {
                    shutdownLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        stopServer();
        return 0;
    }

    private void boot() throws Exception
    {
        long begin = System.currentTimeMillis();

        // Home, server root and server name.
        Config.setFensalorHome(System.getProperty("com.fensalor.home"));
        Config.setServerRoot(System.getProperty("com.fensalor.domain.home"));
        String root = Config.getServerRoot().getAbsolutePath();
        Config.setServerRoot(root);
        System.setProperty("com.fensalor.domain.home", root);
        Config.setServerName(SERVER_NAME);
        if (System.getProperty("com.fensalor.server.name") == null)
            System.setProperty("com.fensalor.server.name", SERVER_NAME);
        Config.setJ2EEServer(this);

        // Logging: nothing under SEVERE is written before the log manager starts.
        LogManager logManager = LogManager.getLogManager();
        File logConfig = Config.getFile(LOGGING_CONFIG_FILE);
        if (logConfig.isFile()) {
            InputStream in = new FileInputStream(logConfig);
            try {
                logManager.readConfiguration(in);
            } finally {
                in.close();
            }
        }
        logManager.start();
        log = Logger.getLogger("server");

        state = STARTING;
        log.info(sm.get("server.starting", Version.PRODUCT, Version.VERSION, SERVER_NAME, root));
        if (Config.isVerbose())
            log.info(sm.get("server.verbose", Config.getFensalorHome(), root,
                            System.getProperty("java.version")));

        // Default JNDI properties.
        if (System.getProperty("java.naming.factory.initial") == null)
            System.setProperty("java.naming.factory.initial", INITIAL_CONTEXT_FACTORY);
        if (System.getProperty("java.naming.factory.url.pkgs") == null)
            System.setProperty("java.naming.factory.url.pkgs", URL_PKG_PREFIXES);

        // The MBean server (default domain "DefaultDomain") and the service manager.
        mbserver = ManagementFactory.getPlatformMBeanServer();
        svcmgr = new ServiceManager(new URL[0], LauncherUtil.getServerClassLoader());
        mbserver.registerMBean(svcmgr, null);
        Config.setServiceManager(svcmgr);

        mbserver.registerMBean(this, OBJECT_NAME);
        sendStateNotification(ServiceControlNotification.STARTING_NOTIFICATION);
        jvm = new JVM();
        mbserver.registerMBean(jvm, null);
        domain = new J2EEDomain();
        mbserver.registerMBean(domain, null);

        // The services: one that can't be loaded or started is logged, the others go on.
        File conf = Config.getFile(SERVICE_CONFIG_FILE);
        List<Object> loaded = svcmgr.loadServicesFromURL(conf.toURI().toURL());
        for (Object o : loaded) {
            if (o instanceof Throwable)
                logLoadFailure((Throwable) o);
        }
        for (ServiceInstance si : svcmgr.getLoadedServices()) {
            Object service = si.getInstance();
            if (!(service instanceof com.fensalor.service.Service))
                continue;
            try {
                ((com.fensalor.service.Service) service).start();
            } catch (Throwable t) {
                // Service.start has logged the failure.
            }
            startedServices.add(si);
        }

        svcmgr.startConfigUpdater();

        state = RUNNING;
        sendStateNotification(ServiceControlNotification.RUNNING_NOTIFICATION);
        log.info(sm.get("server.started", SERVER_NAME,
                        Long.valueOf(System.currentTimeMillis() - begin)));

        lifeCycleManager = new ServerLifeCycleManager();
        lifeCycleManager.start();
    }

    private void logLoadFailure(Throwable t)
    {
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof ServiceIgnoredException) {
                log.debug(sm.get("server.service.ignored", c.getMessage()));
                return;
            }
        }
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause)
            cause = cause.getCause();
        log.error(sm.get("server.service.load.failed", cause.toString()), t);
    }

    /**
     * Stops what the start did, in reverse order, once.
     */
    private void stopServer()
    {
        // A second caller (the shutdown hook) waits here until the first one has finished.
        synchronized (stopLock) {
            if (stopped)
                return;
            stopped = true;
            doStop();
        }
    }

    private void doStop()
    {
        if (log != null)
            log.info(sm.get("server.stopping", SERVER_NAME));
        if (state == RUNNING) {
            state = STOPPING;
            sendStateNotification(ServiceControlNotification.STOPPING_NOTIFICATION);
        }

        if (lifeCycleManager != null)
            lifeCycleManager.shutdown();
        if (svcmgr != null && svcmgr.getMBeanServer() != null)
            svcmgr.stopConfigUpdater();

        for (int i = startedServices.size() - 1; i >= 0; i--) {
            ServiceInstance si = startedServices.get(i);
            try {
                ((com.fensalor.service.Service) si.getInstance()).stop();
                svcmgr.unregisterService(si.getObjectName());
            } catch (Throwable t) {
                log.warning(sm.get("server.service.stop.failed", si.getObjectName()), t);
            }
        }

        if (mbserver != null) {
            unregister(jvm == null ? null : jvm.objectName());
            unregister(domain == null ? null : domain.objectName());
            if (state != FAILED) {
                state = STOPPED;
                sendStateNotification(ServiceControlNotification.STOPPED_NOTIFICATION);
            }
            unregister(objectName());
            if (svcmgr != null && svcmgr.getMBeanServer() != null) {
                try {
                    mbserver.unregisterMBean(new ObjectName(
                        mbserver.getDefaultDomain() + ":type=ServiceManager"));
                } catch (Exception e) {
                }
            }
        }

        if (log != null) {
            log.info(sm.get("server.stopped", SERVER_NAME));
            LogManager.getLogManager().flush();
            LogManager.getLogManager().stop();
        }
    }

    private void unregister(ObjectName name)
    {
        if (name == null)
            return;
        try {
            if (mbserver.isRegistered(name))
                mbserver.unregisterMBean(name);
        } catch (Exception e) {
        }
    }

    private void sendStateNotification(String type)
    {
        sendNotification(new ServiceControlNotification(type, this, ++sequenceNumber));
    }

    // ---------------------------------------------------------- J2EEServerMBean

    /**
     * Asks the server to stop. The stop itself runs on the thread that started the server,
     * so that this call returns to a remote caller first.
     */
    public void shutdown()
    {
        synchronized (shutdownLock) {
            shutdownRequested = true;
            shutdownLock.notifyAll();
        }
    }

    public int getState()
    {
        return state;
    }

    public boolean isStateManageable()
    {
        return true;
    }

    public String[] getEventTypes()
    {
        return STATE_MANAGEABLE_EVENT_TYPES;
    }

    /**
     * The applications, and the modules deployed on their own, of this server.
     */
    public String[] getDeployedObjects()
    {
        List<String> names = Utils.newList();
        for (ObjectName on : children()) {
            String type = on.getKeyProperty("j2eeType");
            if ("J2EEApplication".equals(type)) {
                names.add(on.toString());
            } else {
                String app = on.getKeyProperty("J2EEApplication");
                for (String t : MODULE_TYPES) {
                    if (t.equals(type) && (app == null || app.equals("null")))
                        names.add(on.toString());
                }
            }
        }
        return names.toArray(new String[names.size()]);
    }

    public String[] getResources()
    {
        List<String> names = Utils.newList();
        for (ObjectName on : children()) {
            String type = on.getKeyProperty("j2eeType");
            for (String t : RESOURCE_TYPES) {
                if (t.equals(type))
                    names.add(on.toString());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    public String[] getJavaVMs()
    {
        return findNames("j2eeType=JVM,J2EEServer=" + OBJECT_NAME.getKeyProperty("name"));
    }

    public String getServerVendor()
    {
        return Version.PRODUCT;
    }

    public String getServerVersion()
    {
        return Version.VERSION;
    }

    /**
     * The JSR-77 objects whose J2EEServer key names this server.
     */
    private Set<ObjectName> children()
    {
        MBeanServer mbs = getMBeanServer();
        if (mbs == null)
            return Collections.emptySet();
        try {
            return mbs.queryNames(new ObjectName(J2EE_DOMAIN + ":J2EEServer="
                + OBJECT_NAME.getKeyProperty("name") + ",*"), null);
        } catch (MalformedObjectNameException e) {
            return Collections.emptySet();
        }
    }

    protected ObjectName getObjectName(MBeanServer server, ObjectName name)
    {
        return OBJECT_NAME;
    }
}
