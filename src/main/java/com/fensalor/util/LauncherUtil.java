package com.fensalor.util;

/**
 * Class loaders of the server process. The server and the APIs it offers to applications are
 * on one class path, so the common class loader (parent of the applications' loaders) and the
 * server class loader are both the loader of the server's own classes.
 */
public class LauncherUtil {
    private static ClassLoader serverClassLoader = null;

    private LauncherUtil() {}

    /**
     * Fixes the server class loader and makes it the context class loader of the calling
     * (main) thread, so that threads it starts inherit it.
     */
    public static synchronized void prepareServerClassLoader() {
        if (serverClassLoader == null)
            serverClassLoader = LauncherUtil.class.getClassLoader();
        Thread.currentThread().setContextClassLoader(serverClassLoader);
    }

    /**
     * The loader of the server classes.
     */
    public static synchronized ClassLoader getServerClassLoader() {
        if (serverClassLoader == null)
            serverClassLoader = LauncherUtil.class.getClassLoader();
        return serverClassLoader;
    }

    /**
     * The loader shared by all applications.
     */
    public static ClassLoader getCommonClassLoader() {
        return getServerClassLoader();
    }
}
