/*
 * Adapts a general-purpose thread pool to the ORB's ThreadPool and WorkQueue interfaces, so one
 * object is both the pool and its only queue. Statistics are read straight from the wrapped pool,
 * and work items are wrapped as Runnables and submitted to it. setThreadPool ignores its argument
 * and close always throws.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.ee.spi.orbutil.threadpool.NoSuchWorkQueueException;
import com.fensalor.corba.ee.spi.orbutil.threadpool.ThreadPool;
import com.fensalor.corba.ee.spi.orbutil.threadpool.Work;
import com.fensalor.corba.ee.spi.orbutil.threadpool.WorkQueue;

import java.io.IOException;

public class ThreadPoolImpl implements ThreadPool, WorkQueue {
    private com.fensalor.util.ThreadPool threadPool;

    public ThreadPoolImpl(com.fensalor.util.ThreadPool tp) {
        threadPool = tp;
    }

    /**
     * The single queue is this object; getWorkQueue accepts only index 0.
     */
    public WorkQueue getAnyWorkQueue() {
        return this;
    }

    public WorkQueue getWorkQueue(int index) throws NoSuchWorkQueueException {
        if (index == 0) {
            return this;
        } else {
            throw new NoSuchWorkQueueException();
        }
    }

    public int numberOfWorkQueues() {
        return 1;
    }

    public int minimumNumberOfThreads() {
        // Always reports zero as the minimum.
        return 0;
    }

    public int maximumNumberOfThreads() {
        return threadPool.getMaxThreads();
    }

    public long idleTimeoutForThreads() {
        return threadPool.getIdleTimeout();
    }

    public int currentNumberOfThreads() {
        return threadPool.getCurrentThreadCount();
    }

    public int numberOfAvailableThreads() {
        return threadPool.getAvailableThreadCount();
    }

    public int numberOfBusyThreads() {
        return threadPool.getBusyThreadCount();
    }

    public long currentProcessedCount() {
        return threadPool.getProcessedCount();
    }

    public long averageWorkCompletionTime() {
        return threadPool.getAverageProcessedTime();
    }

    public String getName() {
        return threadPool.getName();
    }

    public void addWork(Work work) {
        // The enqueue time is stamped in milliseconds before submission, so it records when the
        // work was handed to the pool.
        work.setEnqueueTime(System.currentTimeMillis());
        threadPool.run(new WorkAdapter(work));
    }

    /**
     * Reports the pool's processed count, the same counter currentProcessedCount returns.
     */
    public long totalWorkItemsAdded() {
        return threadPool.getProcessedCount();
    }

    public int workItemsInQueue() {
        return threadPool.getWorksInQueue();
    }

    public long averageTimeInQueue() {
        // Always zero; time in queue is not measured here.
        return 0;
    }

    public void setThreadPool(ThreadPool threadPool) {
    }

    public ThreadPool getThreadPool() {
        return this;
    }

    public void close() throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Bridges ORB Work to the wrapped pool, which runs Runnables, by calling doWork when the pool
     * executes it.
     */
    private static class WorkAdapter implements Runnable {
        private Work work;

        WorkAdapter(Work work) {
            this.work = work;
        }

        public void run() {
            work.doWork();
        }
    }
}
