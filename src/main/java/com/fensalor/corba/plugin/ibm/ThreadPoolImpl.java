/*
 * Adapts the application's ORBWorker thread pool to the ORB's thread pool plugin interface. init
 * looks the pool up, each work unit is wrapped in a Runnable and run on that pool, and cleanup
 * stops the pool.
 */
package com.fensalor.corba.plugin.ibm;

import com.fensalor.util.ThreadPoolService;
import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ThreadPool;
import com.ibm.CORBA.iiop.WorkUnit;

/**
 * IBM ORB thread pool implementation.
 *
 */
public class ThreadPoolImpl implements ThreadPool {
    private com.fensalor.util.ThreadPool threadPool;

    public ThreadPoolImpl() {
    }

    public void init(ORB orb) {
        String name = "ORBWorker";
        this.threadPool = ThreadPoolService.getThreadPool(name);
        assert threadPool != null;
    }

    public void cleanup() {
        // Relies on init having run first; before that, threadPool is null.
        threadPool.stop();
    }

    public void startWorkerThread(final WorkUnit workUnit) {
        Runnable r = new Runnable() {
            public void run() {
                workUnit.doWork();
            }
        };
        threadPool.run(r);
    }
}
