package com.fensalor.util;

import javax.management.openmbean.CompositeData;

/**
 * A pool of threads that executes jobs asynchronously. Pools are made by
 * {@link ThreadPoolFactory} and are usually reached through {@link ThreadPoolService}.
 */
public interface ThreadPool {
    String getName();

    /** Idle timeout of a worker, in milliseconds. */
    long getIdleTimeout();
    void setIdleTimeout(long timeout);

    /** Idle timeout, in milliseconds, of the workers beyond maxSpareThreads. */
    long getMinIdleTimeout();
    void setMinIdleTimeout(long timeout);

    int getMinSpareThreads();
    void setMinSpareThreads(int minSpareThreads);

    int getMaxSpareThreads();
    void setMaxSpareThreads(int maxSpareThreads);

    int getMaxThreads();
    void setMaxThreads(int maxThreads);

    int getMaxQueueSize();
    void setMaxQueueSize(int size);

    boolean isDaemon();
    void setDaemon(boolean daemon);

    int getPriority();
    void setPriority(int priority);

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

    ThreadPoolStats getStats();
    CompositeData getStatsData();

    void start();
    void stop();

    /**
     * Executes the Runnable, waiting as long as needed for a thread or queue space.
     */
    void run(Runnable r);

    /**
     * Executes the Runnable, waiting at most timeout milliseconds for a thread or queue space.
     * @return false if the Runnable was not accepted in time
     */
    boolean run(Runnable r, long timeout);
}
