/*
 * Management interface describing one JVM: Java, VM and OS identity, class and library paths,
 * system properties, live counters and operations that request garbage collection or finalization.
 * It also provides statistics, and its thread, heap and uptime getters share names with the calls
 * JVMStats makes on a JVM.
 */
package com.fensalor.server;

import com.fensalor.management.J2EEManagedObjectMBean;
import com.fensalor.management.StatisticsProvider;

import java.util.Map;

public interface JVMMBean extends J2EEManagedObjectMBean, StatisticsProvider
{
    String getJavaVersion();
    String getJavaVendor();
    String getNode();
    String getVmName();
    String getVmVendor();
    String getVmVersion();

    String getOsName();
    String getOsVersion();
    String getOsArch();
    String getOperatingSystem();

    String getClassPath();
    String getLibraryPath();
    String getBootClassPath();

    Map<String,String> getSystemProperties();

    int getAvailableProcessors();
    int getActiveThreadCount();
    long getTotalHeapSize();
    long getCurrentHeapSize();
    long getUpTime();
    void runGarbageCollector();
    void runFinalization();
}
