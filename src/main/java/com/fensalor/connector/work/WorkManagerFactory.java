package com.fensalor.connector.work;

import com.fensalor.util.Utils;

import java.util.Map;

import javax.resource.spi.work.WorkManager;

/**
 * A utility class used to create {@link javax.resource.spi.work.WorkManager}.
 *
 */
public final class WorkManagerFactory {
    /**
     * One work manager per name for the whole JVM. Pool settings apply only on first creation;
     * later calls get the existing instance whatever sizes they pass.
     */
    private static Map<String, WorkManager> workManagers = Utils.newMap();

    /**
     * Returns the work manager associated with the name, creating it if needed.
     *
     * @param name
     * the name to associate with the work manager
     * @param minPoolSize
     * the minimum number of threads in the pool
     * @param maxPoolSize
     * the maximum number of threads in the pool
     * @param timeout
     * the keep-alive time to wait before terminating an
     * idle thread in the pool
     * @return 
     * the work manager.
     */
    public static WorkManager getWorkManager(String name,
                                             int minPoolSize,
                                             int maxPoolSize,
                                             int timeout)
    {
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException("name cannot be empty");
        // Holding the lock across get and put ensures one name never produces two pools.
        synchronized (workManagers) {
            WorkManager wm = workManagers.get(name);
            if (wm == null) {
                wm = new WorkManagerImpl(minPoolSize, maxPoolSize, timeout);
                workManagers.put(name, wm);
            }
            return wm;
        }
    }

    /**
     * A minimum of 0 is raised to 1 by WorkManagerImpl. Idle threads are kept for 60 seconds.
     */
    public static WorkManager getWorkManager(String name, int size) {
        return getWorkManager(name, 0, size, 60);
    }

    /**
     * Same as above, with at most 50 threads.
     */
    public static WorkManager getWorkManager(String name) {
        return getWorkManager(name, 0, 50, 60);
    }
}
