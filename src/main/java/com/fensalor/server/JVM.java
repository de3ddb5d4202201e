/*
 * Exposes the running Java virtual machine as a JSR-77 managed object under the server: JVM and OS
 * properties, class paths, processor and thread counts, heap sizes, uptime, and triggers for
 * garbage collection and finalization. One JVMStats object holds the statistics. The timer task
 * scheduled by init and every getStats call both refresh it. destroy cancels the timer task, so
 * init must run first for periodic sampling to happen.
 */
package com.fensalor.server;

import com.fensalor.management.J2EEManagedObject;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.management.j2ee.statistics.Stats;

/**
 * JSR-77 JVM: the Java virtual machine the server runs in.
 */
public class JVM extends J2EEManagedObject implements JVMMBean
{
    /**
     * Period of the heap samples that give the heap size water marks.
     */
    private static final long SAMPLE_PERIOD = 10000L;

    private JVMStats stats;
    private ScheduledFuture sampler;

    public JVM()
    {
        // The managed object's name is the runtime MXBean's name, and the server's object name is
        // its parent.
        super("JVM", ManagementFactory.getRuntimeMXBean().getName(), J2EEServer.OBJECT_NAME);
        stats = new JVMStats(this);
    }

    protected void init() throws Exception
    {
        // An initial delay of 0 takes the first sample at once, then one every SAMPLE_PERIOD
        // milliseconds at a fixed rate on the shared Config timer.
        sampler = Config.getTimer().scheduleAtFixedRate(new Runnable() {
            public void run() {
                stats.update();
            }
        }, 0, SAMPLE_PERIOD, TimeUnit.MILLISECONDS);
    }

    protected void destroy()
    {
        if (sampler != null) {
            // false lets an update already running finish. Clearing the field makes a second
            // destroy do nothing.
            sampler.cancel(false);
            sampler = null;
        }
    }

    public boolean isStatisticsProvider() { return true; }

    public String getJavaVersion() { return System.getProperty("java.version"); }
    public String getJavaVendor() { return System.getProperty("java.vendor"); }
    public String getNode() { return Config.getLocalHost(); }
    public String getVmName() { return System.getProperty("java.vm.name"); }
    public String getVmVendor() { return System.getProperty("java.vm.vendor"); }
    public String getVmVersion() { return System.getProperty("java.vm.version"); }

    public String getOsName() { return System.getProperty("os.name"); }
    public String getOsVersion() { return System.getProperty("os.version"); }
    public String getOsArch() { return System.getProperty("os.arch"); }

    public String getOperatingSystem()
    {
        // Formats as name, version, then architecture in parentheses, e.g. "Linux 6.1 (amd64)".
        return getOsName() + " " + getOsVersion() + " (" + getOsArch() + ")";
    }

    public String getClassPath() { return System.getProperty("java.class.path"); }
    public String getLibraryPath() { return System.getProperty("java.library.path"); }

    /**
     * Null where the JVM has no boot class path (Java 9 and later).
     */
    public String getBootClassPath()
    {
        RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
        return rt.isBootClassPathSupported() ? rt.getBootClassPath() : null;
    }

    public Map<String,String> getSystemProperties()
    {
        // The TreeMap sorts properties by name. stringPropertyNames skips entries whose key or
        // value is not a String.
        Map<String,String> props = new TreeMap<String,String>();
        for (String name : System.getProperties().stringPropertyNames())
            props.put(name, System.getProperty(name));
        return props;
    }

    public int getAvailableProcessors()
    {
        return Runtime.getRuntime().availableProcessors();
    }

    public int getActiveThreadCount()
    {
        return ManagementFactory.getThreadMXBean().getThreadCount();
    }

    public long getTotalHeapSize()
    {
        return Runtime.getRuntime().totalMemory();
    }

    public long getCurrentHeapSize()
    {
        Runtime rt = Runtime.getRuntime();
        // Used heap is committed heap minus free heap: total 256 MB with 100 MB free gives 156 MB.
        return rt.totalMemory() - rt.freeMemory();
    }

    public long getUpTime()
    {
        return ManagementFactory.getRuntimeMXBean().getUptime();
    }

    public void runGarbageCollector()
    {
        System.gc();
    }

    public void runFinalization()
    {
        System.runFinalization();
    }

    public Stats getStats()
    {
        // Refreshing here gives callers current values even between timer samples.
        stats.update();
        return stats;
    }
}
