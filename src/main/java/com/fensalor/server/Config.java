/*
 * Holds process-wide server state in static fields: server root and home directory, the service
 * manager with its MBean server and class loader repository, transaction objects, a lazily built
 * scheduled timer, a cached host name and verbose flags read once from system properties. The
 * service manager, transaction manager, synchronization registry and user transaction setters keep
 * only their first value, while server root, server name and J2EEServer are replaced on each call.
 * setServiceManager must run before loadClass, because the class loader repository is assigned
 * only there. getFile resolves against serverRoot and getFileFromHome against fensalorHome.
 */
package com.fensalor.server;

import com.fensalor.service.ServiceManager;
import com.fensalor.util.TimerUtil;

import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.loading.ClassLoaderRepository;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionSynchronizationRegistry;
import javax.transaction.UserTransaction;

/**
 * 全局变量保存在此类中.
 */
public class Config
{
    /**
     * Captured when the class initializes, so a later System.setOut or System.setErr does not
     * change what these refer to.
     */
    public static final PrintStream out = System.out;
    public static final PrintStream err = System.err;

    /**
     * Assigned only through the package-private setter, so code outside com.fensalor.server can
     * read it but not replace it.
     */
    private static J2EEServer j2eeServer = null;
    private static File       serverRoot = null;
    private static ServiceManager svcmgr = null;

    private static MBeanServer mbserver = null;
    private static ClassLoaderRepository repository = null;

    private static String fensalorHome   = null;
    /**
     * Volatile so the double-checked locking in getTimer publishes a fully built executor to other
     * threads.
     */
    private static volatile ScheduledExecutorService timer = null;

    /**
     * Null means not looked up yet; after a failed lookup it holds "", so the lookup is not
     * retried.
     */
    private static String localHost = null;
    private static String domainName = null;

    private static TransactionManager txmgr = null;
    private static TransactionSynchronizationRegistry syncReg = null;
    private static UserTransaction usertx   = null;

    /**
     * Null until getTimerPoolSize first runs; after that it holds the resolved size, at least 1.
     */
    private static Integer timerPoolSize = null;

    // timer pool size in com.fensalor.timerpool.size
    private static final int DEFAULT_TIMER_POOL_SIZE = 5;

    /**
     * Boolean.getBoolean is true only when the property text equals "true", ignoring case; any
     * other value or absence gives false.
     */
    private static boolean verbose = Boolean.getBoolean("fensalor.verbose");
    private static boolean verboseAndProperty = Boolean.getBoolean("fensalor.verbose.property");

    private Config() {}

    /**
     * Package-private and not write-once, so each call replaces the stored server.
     */
    static void setJ2EEServer(J2EEServer js)
    {
        j2eeServer = js;
    }

    public static J2EEServer getJ2EEServer() { return j2eeServer; }

    /**
     * A null root falls back to the working directory; unlike the transaction setters, every call
     * replaces the previous root.
     */
    public static void setServerRoot(String root)
    {
        if (root == null) root = System.getProperty("user.dir");
        serverRoot = new File(root);
    }

    /**
     * Only the first call takes effect, and later calls are ignored even with a different home.
     * The value is also published as the com.fensalor.home system property.
     */
    public static void setFensalorHome(String home)
    {
        if (fensalorHome == null) {
            if (home == null)
                home = System.getProperty("user.dir");
            fensalorHome = home;
            System.setProperty("com.fensalor.home", fensalorHome);
        }
    }

    public static File getServerRoot() { return serverRoot; }
    public static String getFensalorHome() { return fensalorHome; }

    /**
     * If serverRoot has not been set, new File((File) null, name) treats a relative name as
     * relative to the working directory.
     */
    public static File getFile(String name)
    {
        return getFile(serverRoot, name);
    }

    /**
     * Requires setFensalorHome to have run first, because a null home cannot build the base File.
     */
    public static File getFileFromHome(String name)
    {
        return getFile(new File(fensalorHome), name);
    }

    /**
     * On a platform whose separator is '\', "conf/server.xml" becomes "conf\server.xml" and is
     * joined to dir; an absolute name is returned without dir.
     */
    private static File getFile(File dir, String name)
    {
        if (File.separatorChar != '/') {
            name = name.replace('/', File.separatorChar);
        }
        File file = new File(name);
        if (!file.isAbsolute())
            file = new File(dir, name);
        return file;
    }

    /**
     * Only the first call is kept; it also caches the manager's MBean server and that server's
     * class loader repository, which getMBeanServer and loadClass read.
     */
    public static void setServiceManager(ServiceManager mgr)
    {
        if (svcmgr == null) {
            svcmgr = mgr;
            mbserver = svcmgr.getMBeanServer();
            repository = mbserver.getClassLoaderRepository();
        }
    }

    public static ServiceManager getServiceManager() { return svcmgr; }

    /**
     * Returns null instead of failing when no service manager has been set yet.
     */
    public static Object getService(ObjectName objname)
    {
        if (svcmgr == null)
            return null;
        return svcmgr.getService(objname);
    }

    public static MBeanServer getMBeanServer() { return mbserver; }

    public static TransactionManager getTransactionManager() { return txmgr; }

    public static void setTransactionManager(TransactionManager tm)
    {
        // Write-once: a later call with another manager is ignored.
        if (txmgr == null) txmgr = tm;
    }

    public static TransactionSynchronizationRegistry getTransactionSynchronizationRegistry()
    {
        return syncReg;
    }

    public static void setTransactionSynchronizationRegistry(TransactionSynchronizationRegistry s)
    {
        if (syncReg == null) syncReg = s;
    }

    public static UserTransaction getUserTransaction() { return usertx; }

    public static void setUserTransaction(UserTransaction tx)
    {
        if (usertx == null) usertx = tx;
    }

    /**
     * Built at most once under the class lock, with getTimerPoolSize threads named by
     * TimerThreadFactory; the object cached and returned is what TimerUtil.createTimer makes from
     * that pool.
     */
    public static ScheduledExecutorService getTimer()
    {
        if (timer == null) {
            synchronized (Config.class) {
                if (timer == null) {
                    ScheduledExecutorService pool = Executors.newScheduledThreadPool(getTimerPoolSize(),
                                                             new TimerThreadFactory());
                    timer = TimerUtil.createTimer(pool);
                }
            }
        }
        return timer;
    }

    /**
     * Get a hostname for this server
     *
     * @return the host name, or empty string if it not available.
     */
    public static String getLocalHost()
    {
        if (localHost == null) {
            try {
                localHost = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                localHost = "";
            }
        }
        return localHost;
    }

    /**
     * Load a class from domain.
     */
    public static Class loadClass(String name)
        throws ClassNotFoundException
    {
        // The class's own loader is tried first; its ClassNotFoundException is swallowed so only a
        // failure from the repository reaches the caller.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ce) {
        }

        return repository.loadClass(name);
    }

    public static boolean isVerbose() { return verbose; }
    public static boolean isVerboseAndProperty() { return verboseAndProperty; }

    /**
     * Not write-once; each call replaces the name.
     */
    public static void setServerName(String name) { domainName = name; }
    public static String getServerName() { return domainName; }

    /**
     * Called only from inside getTimer's lock. Examples: property "8" gives 8; "0", "-3" or "abc"
     * give 5; a missing property makes parseInt(null) throw, which is caught, giving 5.
     */
    private static int getTimerPoolSize()
    {
        if (timerPoolSize != null)
            return timerPoolSize;

        try {
            timerPoolSize = Integer.parseInt(System.getProperty("com.fensalor.timerpool.size"));
        }
        catch (Exception ie) { }

        if (timerPoolSize == null || timerPoolSize < 1)
            timerPoolSize = DEFAULT_TIMER_POOL_SIZE;
        return timerPoolSize;
    }

    /**
     * Threads come from the default factory and are renamed FensalorTimerThread-1, -2 and so on,
     * counting per factory.
     */
    private static final class TimerThreadFactory implements ThreadFactory
    {
        ThreadFactory defaultFac = Executors.defaultThreadFactory();
        /**
         * Starts at 1 and is shared by every thread this factory makes, so names count up per
         * factory instance.
         */
        final AtomicInteger threadNumber = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Thread t = defaultFac.newThread(r);
            t.setName("FensalorTimerThread-"+threadNumber.getAndIncrement());
            return t;
        }
    }
}
