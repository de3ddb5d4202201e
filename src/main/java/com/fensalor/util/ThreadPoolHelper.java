package com.fensalor.util;

/**
 * Per-thread state shared between the thread pool and the work it runs.
 */
public class ThreadPoolHelper {
    private ThreadPoolHelper() {}

    /**
     * True while the current thread has not yet set up its own context (for example a
     * transaction timeout). Pool workers set it back to true before each work.
     */
    public static final ThreadLocal<Boolean> threadIsNew = new ThreadLocal<Boolean>() {
        protected Boolean initialValue() {
            return Boolean.TRUE;
        }
    };
}
