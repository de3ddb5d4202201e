package com.fensalor.util;

/**
 * Makes thread pools.
 */
public class ThreadPoolFactory {
    private ThreadPoolFactory() {}

    /**
     * A new pool, running and with the default limits, whose threads are named after it.
     */
    public static ThreadPool newThreadPool(String name) {
        return new ThreadPoolImpl(name);
    }
}
