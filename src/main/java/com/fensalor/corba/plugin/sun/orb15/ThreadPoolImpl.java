/*
 * Presents one com.fensalor.util.ThreadPool to the Sun ORB as both its thread pool and its only
 * work queue, so every work item the ORB queues runs on that pool. Counts, limits and timeouts are
 * read straight from the wrapped pool. The minimum thread count and average queue time are
 * reported as zero.
 */
package com.fensalor.corba.plugin.sun.orb15;

import com.sun.corba.se.spi.orbutil.threadpool.NoSuchWorkQueueException;
import com.sun.corba.se.spi.orbutil.threadpool.ThreadPool;
import com.sun.corba.se.spi.orbutil.threadpool.Work;
import com.sun.corba.se.spi.orbutil.threadpool.WorkQueue;

import java.io.IOException;

public class ThreadPoolImpl implements ThreadPool, WorkQueue {
    private com.fensalor.util.ThreadPool threadPool;

    public ThreadPoolImpl(com.fensalor.util.ThreadPool threadPool) {
	this.threadPool = threadPool;
    }

    public WorkQueue getAnyWorkQueue() {
	return this;
    }

    /**
     * Index 0 is the only queue, matching numberOfWorkQueues; any other index throws
     * NoSuchWorkQueueException.
     */
    public WorkQueue getWorkQueue(int i) throws NoSuchWorkQueueException {
	if (i != 0)
	    throw new NoSuchWorkQueueException();
	else
	    return this;
    }

    public int numberOfWorkQueues() {
	return 1;
    }

    public int minimumNumberOfThreads() {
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

    /**
     * The enqueue time is stamped before the item goes to the pool, wrapped so the pool can run it
     * as a plain Runnable.
     */
    public void addWork(Work w) {
	w.setEnqueueTime(System.currentTimeMillis());
	threadPool.run(new WorkAdapter(w));
    }

    /**
     * Reports the pool's processed count, the same figure as currentProcessedCount.
     */
    public long totalWorkItemsAdded() {
	return threadPool.getProcessedCount();
    }

    public int workItemsInQueue() {
	return threadPool.getWorksInQueue();
    }

    public long averageTimeInQueue() {
	return 0L;
    }

    /**
     * The argument is ignored; getThreadPool keeps returning this object.
     */
    public void setThreadPool(ThreadPool pool) {
    }

    public ThreadPool getThreadPool() {
	return this;
    }

    /**
     * Closing through the ORB always throws UnsupportedOperationException.
     */
    public void close() throws IOException {
	throw new UnsupportedOperationException();
    }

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
