/*
 * Presents one thread pool to the ORB as a full thread pool manager. The constructor wraps the
 * given pool in a single ThreadPoolImpl, which every lookup by name, number or default returns.
 * Ids map to 0 and the empty string. Choosers are absent: lookups return null and setting one is
 * ignored. close always throws.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.ee.spi.orbutil.threadpool.NoSuchThreadPoolException;
import com.fensalor.corba.ee.spi.orbutil.threadpool.ThreadPoolChooser;
import com.fensalor.corba.ee.spi.orbutil.threadpool.ThreadPoolManager;
import com.fensalor.util.ThreadPool;

import java.io.IOException;

public class ThreadPoolManagerImpl implements ThreadPoolManager {
    private ThreadPoolImpl threadPool;

    public ThreadPoolManagerImpl(ThreadPool tp) {
        threadPool = new ThreadPoolImpl(tp);
    }

    /**
     * The id is ignored and NoSuchThreadPoolException is never thrown.
     */
    public com.fensalor.corba.ee.spi.orbutil.threadpool.ThreadPool getThreadPool(String id) throws NoSuchThreadPoolException {
        return threadPool;
    }

    public com.fensalor.corba.ee.spi.orbutil.threadpool.ThreadPool getThreadPool(int id) throws NoSuchThreadPoolException {
        return threadPool;
    }

    public int getThreadPoolNumericId(String id) {
        return 0;
    }

    /**
     * Returns the empty string for any id.
     */
    public String getThreadPoolStringId(int id) {
        return "";
    }

    public com.fensalor.corba.ee.spi.orbutil.threadpool.ThreadPool getDefaultThreadPool() {
        return threadPool;
    }

    public ThreadPoolChooser getThreadPoolChooser(String id) {
        return null;
    }

    public ThreadPoolChooser getThreadPoolChooser(int id) {
        return null;
    }

    public void setThreadPoolChooser(String id, ThreadPoolChooser chooser) {
    }

    public int getThreadPoolChooserNumericId(String id) {
        return 0;
    }

    public void close() throws IOException {
        throw new UnsupportedOperationException();
    }
}
