package com.fensalor.util;

import com.fensalor.management.statistics.BoundedRangeStatisticImpl;
import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.management.statistics.RangeStatisticImpl;
import com.fensalor.management.statistics.TimeStatisticImpl;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Pool whose threads are created on demand up to maxThreads, with overflow held in a bounded FIFO
 * queue. All pool state is changed under lock. The counters are volatile so that the getters,
 * which read them without the lock, still see recent values.
 */
final class ThreadPoolImpl implements ThreadPool {
    
    // Default values for the pool parameters
    static final int MIN_SPARE_THREADS = 0;
    static final int MAX_SPARE_THREADS = 20;
    /**
     * Effectively unbounded. setPoolSize also falls back to this value when given a total of zero
     * or less.
     */
    static final int MAX_THREADS = Integer.MAX_VALUE;
    static final int MAX_QUEUE_SIZE = 500;
    /**
     * Both timeouts are in milliseconds: 60 s for an ordinary idle worker, and 10 s for idle
     * workers beyond maxSpareThreads.
     */
    static final long IDLE_TIMEOUT = 60000L;
    static final long MIN_IDLE_TIMEOUT = 10000L;
    
    private String name;
    private ThreadGroup group;
    private int priority = Thread.NORM_PRIORITY;
    private boolean daemon = false;
    
    private int minSpareThreads = MIN_SPARE_THREADS;
    private int maxSpareThreads = MAX_SPARE_THREADS;
    private int maxThreads = MAX_THREADS;
    private int maxQueueSize = MAX_QUEUE_SIZE;
    private long idleTimeout = IDLE_TIMEOUT;
    private long minIdleTimeout = MIN_IDLE_TIMEOUT;
    
    // Runnable objects that are waiting to be run
    private LinkedList<Runnable> workQueue = Utils.newLinkedList();
    /**
     * Number of callers blocked in run() waiting for queue space. getWork signals notFull only
     * while this is positive.
     */
    private int queueWaiters = 0;
    
    private ReentrantLock lock = new ReentrantLock();
    private Condition notFull = lock.newCondition();
    private Condition notEmpty = lock.newCondition();
    private Condition threadPoolTerminated = lock.newCondition();
    
    private boolean running = true;
    private int nextWorkerId = 0;
    
    private volatile int createCount = 0;
    private volatile int destroyCount = 0;
    private volatile int threadCount = 0;
    private volatile int maxThreadCount = 0;
    private volatile int availableCount = 0;
    private volatile int maxAvailableCount = 0;
    private volatile int busyCount = 0;
    private volatile int maxBusyCount = 0;
    private volatile int maxWorksInQueue = 0;
    
    private volatile long processedCount = 0;
    private volatile long totalTimeTaken = 0;
    /**
     * Long.MAX_VALUE marks "no work completed yet". getMinProcessedTime reports it as 0, but
     * getStats passes the raw value through.
     */
    private volatile long minTimeTaken = Long.MAX_VALUE;
    private volatile long maxTimeTaken = 0;
    
    /**
     * The order must match the items array in getStatsData, because CompositeDataSupport pairs
     * names and values by index.
     */
    private static final String[] statItemNames = {
        "CreateCount", "DestroyCount", "MinSpareThreads", "MaxSpareThreads",
        "MaxThreads", "CurrentThreadCount", "MaxThreadCount",
        "AvailableThreadCount", "MaxAvailableThreadCount", "BusyThreadCount",
        "MaxBusyThreadCount", "MaxQueueSize", "WorksInQueue", "MaxWorksInQueue",
        "ProcessedCount", "TotalProcessedTime", "MinProcessedTime",
        "MaxProcessedTime", "AverageProcessedTime"
    };
    
    private static final CompositeType statCompositeType;
    
    static {
        try {
             // Every item is typed LONG, so getStatsData must box even the int counters as Long.
             OpenType[] types = new OpenType[statItemNames.length];
             for (int i = 0; i < types.length; i++)
                 types[i] = SimpleType.LONG;
             statCompositeType = new CompositeType("ThreadPoolStats",
                     "Thread pool statistics", statItemNames,
                     statItemNames, types);
        } catch (OpenDataException e) {
             // Failure here means the type description itself is invalid, so the class fails to
             // load.
             throw new ExceptionInInitializerError(e);
        }
    }
    
    ThreadPoolImpl(String name) {
        this.name = name;
        
        /*
         * Worker threads are placed in the security manager's thread group,
         * or in the creating thread's group if there is no security manager.
         */
        SecurityManager sm = System.getSecurityManager();
        // The group is fixed once at construction. A security manager installed later does not
        // affect it.
        group = (sm != null) ? sm.getThreadGroup() :
                               Thread.currentThread().getThreadGroup();
    }
    
    public long getMinIdleTimeout() {
        return minIdleTimeout;
    }
    
    public void setMinIdleTimeout(long timeout) {
        this.minIdleTimeout = timeout;
    }
    
    public String getName() {
        return name;
    }
    
    public long getIdleTimeout() {
        return idleTimeout;
    }
    
    public void setIdleTimeout(long timeout) {
        idleTimeout = timeout;
    }
    
    public int getMinSpareThreads() {
        return minSpareThreads;
    }
    
    public void setMinSpareThreads(int minSpareThreads) {
        setPoolSize(minSpareThreads, maxSpareThreads, maxThreads);
    }
    
    public int getMaxSpareThreads() {
        return maxSpareThreads;
    }
    
    public void setMaxSpareThreads(int maxSpareThreads) {
        setPoolSize(minSpareThreads, maxSpareThreads, maxThreads);
    }
    
    public int getMaxThreads() {
        return maxThreads;
    }
    
    public void setMaxThreads(int maxThreads) {
        setPoolSize(minSpareThreads, maxSpareThreads, maxThreads);
    }
    
    /**
     * Clamping rules: a total of zero or less becomes MAX_THREADS; min is clamped to [0, total];
     * max is clamped to [min, total]. Example: (5, 2, 3) stores min 3, max 3, total 3.
     */
    private void setPoolSize(int min, int max, int total) {
        if (total <= 0)
            total = MAX_THREADS;
        if (min < 0)
            min = 0;
        else if (min > total)
            min = total;
        if (max < min)
            max = min;
        else if (max > total)
            max = total;
        
        // The three fields are written together under the lock, so getWork and createWorkerThread
        // never see a mix of old and new limits. The plain assignments cannot throw, so no finally
        // is needed.
        lock.lock();
        minSpareThreads = min;
        maxSpareThreads = max;
        maxThreads = total;
        lock.unlock();
    }
    
    public int getMaxQueueSize() {
        return maxQueueSize;
    }
    
    /**
     * A non-positive size restores the default of 500 rather than making the queue unbounded.
     */
    public void setMaxQueueSize(int size) {
        if (size <= 0)
            size = MAX_QUEUE_SIZE;
        
        lock.lock();
        maxQueueSize = size;
        lock.unlock();
    }
    
    public boolean isDaemon() {
        return daemon;
    }
    
    /**
     * Applied only to threads created after this call, in createWorkerThread.
     */
    public void setDaemon(boolean daemon) {
        this.daemon = daemon;
    }
    
    public int getPriority() {
        return priority;
    }
    
    public void setPriority(int priority) {
        // The accepted range is 1..10. As with daemon, it affects only threads created later.
        if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY)
            throw new IllegalArgumentException("priority");
        
        this.priority = priority;
    }
    
    public int getCreateCount() {
        return createCount;
    }
    
    public int getDestroyCount() {
        return destroyCount;
    }
    
    public int getCurrentThreadCount() {
        return threadCount;
    }
    
    public int getMaxThreadCount() {
        return maxThreadCount;
    }
    
    public int getAvailableThreadCount() {
        return availableCount;
    }
    
    public int getMaxAvailableThreadCount() {
        return maxAvailableCount;
    }
    
    public int getBusyThreadCount() {
        return busyCount;
    }
    
    public int getMaxBusyThreadCount() {
        return maxBusyCount;
    }
    
    public int getWorksInQueue() {
        return workQueue.size();
    }
    
    public int getMaxWorksInQueue() {
        return maxWorksInQueue;
    }
    
    public long getProcessedCount() {
        return processedCount;
    }
    
    public long getTotalProcessedTime() {
        return totalTimeTaken;
    }
    
    public long getMinProcessedTime() {
        long min = minTimeTaken;
        return (min == Long.MAX_VALUE) ? 0 : min;
    }
    
    public long getMaxProcessedTime() {
        return maxTimeTaken;
    }
    
    public long getAverageProcessedTime() {
        lock.lock();
        try
        {
            // Integer division truncates: 10 ms over 4 works gives 2. The zero check avoids
            // division by zero before any work finishes.
            return processedCount == 0 ? 0 : totalTimeTaken / processedCount;
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * The snapshot is taken under the lock so that all the values are consistent with one another.
     */
    public ThreadPoolStats getStats() {
        lock.lock();
        try
        {
            return new ThreadPoolStats(
                    new BoundedRangeStatisticImpl("PoolSize",
                                                  "",
                                                  "The size of the thread pool",
                                                  0L,
                                                  maxThreads,
                                                  0L,
                                                  maxThreadCount,
                                                  threadCount),
                    new BoundedRangeStatisticImpl("FreePoolSize",
                                                  "",
                                                  "The number of available threads in the pool",
                                                  minSpareThreads,
                                                  maxSpareThreads,
                                                  0L,
                                                  maxAvailableCount,
                                                  availableCount),
                    new BoundedRangeStatisticImpl("QueueSize",
                                                  "",
                                                  "The number work items in the work queue",
                                                  0L,
                                                  maxQueueSize,
                                                  0L,
                                                  maxWorksInQueue,
                                                  workQueue.size()),
                    new CountStatisticImpl("CreateCount",
                                           "",
                                           "The thread creation count",
                                           createCount),
                    new CountStatisticImpl("DestroyCount",
                                           "",
                                           "The thread destroy count",
                                           destroyCount),
                    new RangeStatisticImpl("BusyCount",
                                           "",
                                           "The number of threads that busy on work",
                                           0L,
                                           maxBusyCount,
                                           busyCount),
                    new TimeStatisticImpl("ProcessedTime",
                                          "",
                                          "The time taken to process a work",
                                          processedCount,
                                          minTimeTaken,
                                          maxTimeTaken,
                                          totalTimeTaken));
        }
        finally
        {
            lock.unlock();
        }
    }
    
    /**
     * Values are read under the lock; the CompositeData is built after releasing it.
     * getAverageProcessedTime takes the lock again, which ReentrantLock allows for the same
     * thread.
     */
    public CompositeData getStatsData() {
        Object[] items;
        
        lock.lock();
        try
        {
             items = new Object[] {
                      new Long(getCreateCount()),
                      new Long(getDestroyCount()),
                      new Long(getMinSpareThreads()),
                      new Long(getMaxSpareThreads()),
                      new Long(getMaxThreads()),
                      new Long(getCurrentThreadCount()),
                      new Long(getMaxThreadCount()),
                      new Long(getAvailableThreadCount()),
                      new Long(getMaxAvailableThreadCount()),
                      new Long(getBusyThreadCount()),
                      new Long(getMaxBusyThreadCount()),
                      new Long(getMaxQueueSize()),
                      new Long(getWorksInQueue()),
                      new Long(getMaxWorksInQueue()),
                      new Long(getProcessedCount()),
                      new Long(getTotalProcessedTime()),
                      new Long(getMinProcessedTime()),
                      new Long(getMaxProcessedTime()),
                      new Long(getAverageProcessedTime())
             };
                      
             // Checked only when assertions are enabled.
             assert items.length == statItemNames.length;
        }
        finally
        {
            lock.unlock();
        }
        
        try
        {
             return new CompositeDataSupport(statCompositeType,
                                             statItemNames,
                                             items);
        }
        catch (OpenDataException e)
        {
             throw new RuntimeException(e);
        }
    }
    
    /**
     * Only sets the flag. No threads are pre-started; run() creates them lazily.
     */
    public void start() {
        lock.lock();
        running = true;
        lock.unlock();
    }
    
    /**
     * After running turns false, run() rejects new work and getWork returns null. Works still
     * queued are never handed out, because getWork checks running before looking at the queue.
     */
    public void stop() {
        lock.lock();
        if (running) {
            /*
             * Prevent new tasks from being added.
             */
            running = false;
            
            /*
             * Awaken any threads that are waiting for the not-full
             * or not-empty conditions so that they can see that the pool has
             * stopped and move on.
             */
            notFull.signalAll();
            // Wakes idle workers so they see running == false and exit.
            notEmpty.signalAll();
        }
        
        /*
         * If there are no threads, then there is nothing to wait for.
         */
        if (getCurrentThreadCount() != 0) {
            // A single timed wait. await releases the lock, so threadTerminated can signal when
            // the last thread exits. After 3 seconds, or on any exception, stop returns regardless
            // of live threads.
            try
            {
               /*
                * Wait for all active threads to complete or 3 seconds,
                * whichever comes first.
                */
               threadPoolTerminated.await(3L, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        lock.unlock();
    }
    
    /**
     * Execute the Runnable. If there are no available threads and the queue is
     * already full, then this method blocks indefinitely until an available
     * thread or space in the queue becomes available.
     *
     * @param r   The Runnable to execute
     */
    public void run(Runnable r) {
        // With Long.MAX_VALUE the remaining time stays positive, so only stop or interruption ends
        // the wait.
        run(r, Long.MAX_VALUE);
    }
    
    /**
     * Execute the Runnable. If there are no available threads and the queue is
     * already full, then this method blocks for at most the specified time
     * waiting for an available thread or an open space in the queue to become
     * available.
     *
     * @param r   The Runnable to execute
     * @param timeout
     *            The time to wait for an available thread or an open space in
     *            the queue in milliseconds.
     *
     * @return Returns true if the Runnable has been accepted to be executed
     *         and false if there were no available threads and the queue was
     *         already full.
     */
    public boolean run(Runnable r, long timeout) {
        // The start time is taken before locking, so time spent blocked on the lock counts against
        // the timeout.
        long start = System.currentTimeMillis();
        
        lock.lock();
        try
        {
           /*
        	* Repeat while we're still in running state and have not got
        	* anything else to do.
        	*/
           while (running) {
			   /*
				* If there are not more idle threads than queued works then
				* start a new thread for the Runnable.
				*/
				if (availableCount <= workQueue.size()) {
					/*
					 * If we're unable to start a thread then continue
					 * and put the Runnable in the work queue.
					 */
					Thread t = createWorkerThread(r);
					// Null means threadCount has reached maxThreads; the Runnable then goes to the
					// queue.
					if (t != null) {
						// A new thread runs r as its first work without passing through getWork,
						// so it is counted busy here instead.
						busyCount++;
						if (busyCount > maxBusyCount)
							maxBusyCount = busyCount;
						
						t.start();
						return true;
					}
				}
				
				/*
				 * Place the Runnable in the work queue if there is enough
				 * room in the queue.
				 */
				if (workQueue.size() < maxQueueSize) {
					// FIFO: workers take from the head.
					workQueue.addLast(r);
					if (workQueue.size() > maxWorksInQueue)
						maxWorksInQueue = workQueue.size();
                    /*
                    * Wake one of the waiting idle threads so that it may
                    * take this job.
                    */
	                notEmpty.signal();
                    return true;
                }
                else if (timeout == 0)
                {
                    /*
                    * The caller does not want to /wait/ for an available
                    * thread/work queue slot in the thread pool so
                    * immediately return.
                    */
                    return false;
                }
                else
                {
                    /*
                     * Wait until we're interrupted or notified of space being
                     * available in the queue or a thread becomes available.
                     * We catch an InterruptedException so that if we're
                     * interrupted we can return false to indicate the
                     * operation did not succeed.
                     */
                    try
                    {
                        // Incremented before the timeout check. The finally block undoes it on
                        // every exit, including return false.
                        queueWaiters++;
                        // Example: timeout 1000 ms with 400 ms already elapsed waits at most 600
                        // ms more.
                        long remaining = timeout - (System.currentTimeMillis() - start);
                        if (remaining <= 0)
                        {
                            /*
                             * We waited for longer than the caller asked for
                             * so immediately return.
                             */
                            return false;
                        }
                        else
                        {
                            // Wakes on a signal from getWork or stop, or on timeout. The loop then
                            // rechecks running and queue space, and an expired timeout is caught
                            // next round by remaining <= 0.
                            notFull.await(remaining, TimeUnit.MILLISECONDS);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        return false;
                    }
                    finally
                    {
                        queueWaiters--;
                    }
                }
            }
            
            // Reached only when running is false: work offered after stop is rejected.
            return false;
        }
        finally
        {
            lock.unlock();
        }
    }
    
    /**
     * The slot is reserved under the lock by counting before the thread starts, so concurrent
     * callers cannot exceed maxThreads. threadTerminated performs the matching decrement.
     */
    private Thread createWorkerThread(Runnable work) {
        lock.lock();
        Thread thread = null;
        try {
            if (threadCount >= maxThreads)
                return null;                
            
            // Ids only grow and are never reused, so thread names are unique within a pool.
            String tname = name + '-' + (++nextWorkerId);
            thread = new WorkerThread(group, tname, work);
            
            createCount++;
            threadCount++;
            if (threadCount >= maxThreadCount)
                maxThreadCount = threadCount;
        }
        finally {
            lock.unlock();
        }
        
        try {
            // Must run before start(); the thread has not been started yet. Failures are ignored,
            // and the thread keeps the settings it inherited at construction.
            thread.setDaemon(daemon);
            thread.setPriority(priority);
        }
        catch (Exception e) {
        }
        return thread;
    }
    
    /**
     * Returns the next work for a worker thread to execute, or null if the
     * thread should terminate because the pool has stopped, it has idled
     * too long or it was interrupted.
     */
    Runnable getWork() {
        // Idle time is measured from entry into getWork and is reset on each call.
        long idled = 0;
        long start = System.currentTimeMillis();
        
        lock.lock();
        try
        {
            // The loop ends when running turns false, falling through to return null.
            for ( ;running; ) {
                /*
                 * If there are items waiting in the queue then get the next
                 * Runnable to execute.
                 */
                if (workQueue.size() != 0) {
                	/*
                     * The calling thread becomes busy with the work it takes.
                     */
                    busyCount++;
                    if (busyCount >= maxBusyCount)
                        maxBusyCount = busyCount;
                    
                    /*
                     * Take the head of the queue and return it.
                     */
                    Runnable work = workQueue.removeFirst();

                    /*
                     * If there were some requests waiting to be placed
                     * on the queue then signal one of them to wake up
                     * and run again. One will run as soon as we unlock and
                     * go to return.
                     */
                    if (queueWaiters > 0)
                        notFull.signal();
                    
                    /*
                     * Return the work to be executed.
                     */
                    return work;
                }
                else {
                    /* 
                     * If we've idled for the normal idleTimeout and there
                     * are at least minSpareThreads idle threads, return null
                     * to let the calling thread terminate; otherwise, if
                     * there are at least maxSpareThreads idle threads and
                     * we've idled for minIdleTimeout, also return null.
                     */
                    if (idled >= idleTimeout) {
                        // availableCount excludes this thread here. With minSpareThreads at 0, a
                        // worker always exits after one full idleTimeout.
                        if (availableCount >= minSpareThreads)
                            return null;
                    }
                    else {
                        // Early exit for surplus idle threads once they have idled at least
                        // minIdleTimeout.
                        if (availableCount >= maxSpareThreads && 
                                idled >= minIdleTimeout)
                            return null;
                    }
                    
                    /*
                     * Nothing to do at the moment, so wait until some work
                     * appears or our idle timeout expires.
                     */
                    availableCount++;
                    // A thread counts as available only while it waits.
                    if (availableCount > maxAvailableCount)
                        maxAvailableCount = availableCount;
                        
                    try {
                        // A thread that makes the idle count exceed maxSpareThreads waits only
                        // minIdleTimeout. With defaults, the 21st idle thread waits 10 s instead
                        // of 60 s, so it reaches the early-exit check sooner.
                        notEmpty.await(availableCount > maxSpareThreads ?
                                minIdleTimeout : idleTimeout, TimeUnit.MILLISECONDS);
                        // Updated after both a signal and a timeout. A woken thread may find the
                        // queue already emptied by another and simply loops.
                        idled = System.currentTimeMillis() - start;
                    }
                    catch (InterruptedException e) {
                        /*
                         * We've been interrupted so stop what we're doing
                         * and return.
                         */
                        return null;
                    }
                    finally {
                        // Runs on every path, including interruption, so availableCount stays
                        // balanced.
                        availableCount--;
                    }
                }
            }
        }
        finally {
            lock.unlock();
        }
        return null;
    }
    
    /**
     * Called once per work, even if the work threw. It pairs with the busyCount++ in run() or
     * getWork. Times are in milliseconds and may be 0.
     */
    void workCompleted(long timeTaken) {
        lock.lock();
        busyCount--;
        processedCount++;
        if (timeTaken > maxTimeTaken)
            maxTimeTaken = timeTaken;
        if (timeTaken < minTimeTaken)
            minTimeTaken = timeTaken;
        totalTimeTaken += timeTaken;
        lock.unlock();
    }
    
    void threadTerminated(WorkerThread t) {
        lock.lock();
        destroyCount++;
        threadCount--;
        // Fires only after stop and only for the last thread, waking stop().
        if (!running && threadCount == 0)
            threadPoolTerminated.signal();
        lock.unlock();
    }
    
    
     /*
      * This is the worker object that takes jobs from the work queue and
      * executes them. If there are no jobs on the queue then it keeps
      * itself alive until the idle timeout is reached, or until
      * minIdleTimeout is reached if there are at least maxSpareThreads
      * idle threads.
      */
    class WorkerThread extends Thread {
        private String idlename, workname;
        private Runnable firstWork;
        
        /**
         * Names are built once so that renaming around each work needs no string concatenation.
         */
        WorkerThread(ThreadGroup group, String name, Runnable work) {
            super(group, name);
            idlename = "Idle " + name;
            workname = "Running " + name;
            firstWork = work;
        }
        
        /**
         * Sit around waiting for work to appear on the work queue for execution.
         */
        public void run() {
            try
            {
                // The work given at creation runs without going through the queue. Clearing the
                // field drops the reference to it.
                Runnable work = firstWork;
                firstWork = null;
                setName(idlename);
               /*
                * As long as the thread is still alive and we have work
                * to do, execute the work.
                */
				for (;
                     work != null || (work = getWork()) != null;
                     work = null) {
                    /*
                     * Note the time we started processing this work so that
                     * we can ask the ThreadPool to update its stats later on.
                     */
                    long start = System.currentTimeMillis();
                    
                    /*
                     * Set the thread name prior to executing the work so that
                     * it can be seen in a jstack dump, for example. Make sure
                     * that if an exception occurs anywhere that we continue
                     * with the rest of the thread as best as we can.
                     */
                    setName(workname);
                    try
                    {
                        // Set before every work, not only the thread's first.
                        ThreadPoolHelper.threadIsNew.set(true);
                        // Catching Throwable keeps the worker alive and ensures workCompleted
                        // still runs, so busyCount stays balanced.
                        work.run();
                    }
                    catch (Throwable t) {
                        getUncaughtExceptionHandler().uncaughtException(this, t);
                    }
                    setName(idlename);
                    
                    /*
                     * Work completed so show the time taken to process the
                     * work back to the ThreadPool for stats.
                     */
                    long end = System.currentTimeMillis();
                    workCompleted(end - start);
                }
                /*
                 * We've been signaled to exit so return normally.
                 */
                return;
            }
            finally
            {
                /*
                 * Let the ThreadPool know we're terminated so that it can
                 * update its thread count and terminate if it's been stopped.
                 */
                threadTerminated(this);
            }
        }
    }
}
