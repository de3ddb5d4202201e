/*
 * Adapts one application thread pool to the ORB's ThreadPoolManager interface. The constructor
 * wraps it once in a ThreadPoolImpl, and every lookup returns that same wrapper, whether by string
 * id, by numeric id or as the default. Ids map to 0 or the empty string, and no chooser is kept.
 * Closing is refused with UnsupportedOperationException.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.fensalor.util.ThreadPool;
import com.sun.corba.se.spi.orbutil.threadpool.NoSuchThreadPoolException;
import com.sun.corba.se.spi.orbutil.threadpool.ThreadPoolChooser;
import com.sun.corba.se.spi.orbutil.threadpool.ThreadPoolManager;

import java.io.IOException;

public class ThreadPoolManagerImpl implements ThreadPoolManager {
    private ThreadPoolImpl threadPool;

    public ThreadPoolManagerImpl(ThreadPool threadPool) {
        this.threadPool = new ThreadPoolImpl(threadPool);
    }

    public com.sun.corba.se.spi.orbutil.threadpool.ThreadPool
        getThreadPool(String id) throws NoSuchThreadPoolException {
        return threadPool;
    }

    public com.sun.corba.se.spi.orbutil.threadpool.ThreadPool
        getThreadPool(int id) throws NoSuchThreadPoolException {
        return threadPool;
    }

    public int getThreadPoolNumericId(String id) {
        return 0;
    }

    public String getThreadPoolStringId(int id) {
        return "";
    }

    public com.sun.corba.se.spi.orbutil.threadpool.ThreadPool
        getDefaultThreadPool() {
        return threadPool;
    }

    public ThreadPoolChooser getThreadPoolChooser(String id) {
        return null;
    }

    public ThreadPoolChooser getThreadPoolChooser(int id) {
        return null;
    }

    /**
     * The chooser is accepted and dropped, so getThreadPoolChooser still returns null afterwards.
     */
    public void setThreadPoolChooser(String id, ThreadPoolChooser chooser) {
    }

    public int getThreadPoolChooserNumericId(String id) {
        return 0;
    }

    public void close() throws IOException {
        throw new UnsupportedOperationException();
    }
}
