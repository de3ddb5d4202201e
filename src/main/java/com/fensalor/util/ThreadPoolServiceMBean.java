/*
 * Exposes a thread pool to JMX management. The setters tune the spare-thread, maximum-thread,
 * queue-size, idle-timeout and priority limits, while the getters report activity counters and
 * timings, and getStatsData returns the statistics as one open-type CompositeData.
 */
package com.fensalor.util;

import com.fensalor.management.StatisticsProvider;
import com.fensalor.service.ServiceMBean;

import javax.management.openmbean.CompositeData;

/**
 * Management interface of a thread pool service.
 */
public interface ThreadPoolServiceMBean extends ServiceMBean, StatisticsProvider {
    int getMinSpareThreads();
    void setMinSpareThreads(int minspare);

    int getMaxSpareThreads();
    void setMaxSpareThreads(int maxspare);

    int getMaxThreads();
    void setMaxThreads(int max);

    int getMaxQueueSize();
    void setMaxQueueSize(int size);

    /** Idle timeout in seconds. */
    int getIdleTimeout();
    /**
     * Takes seconds, unlike ThreadPool's millisecond idle timeout, so 30 here matches 30000 there.
     */
    void setIdleTimeout(int secs);

    int getPriority();
    void setPriority(int priority);

    CompositeData getStatsData();

    /**
     * These read-only counters have no setters: they describe activity, not configuration.
     */
    int getCreateCount();
    int getDestroyCount();
    int getCurrentThreadCount();
    int getMaxThreadCount();
    int getAvailableThreadCount();
    int getMaxAvailableThreadCount();
    int getBusyThreadCount();
    int getMaxBusyThreadCount();
    int getWorksInQueue();
    int getMaxWorksInQueue();
    long getProcessedCount();
    long getTotalProcessedTime();
    long getMinProcessedTime();
    long getMaxProcessedTime();
    long getAverageProcessedTime();
}
