/*
 * Offers three ways to submit work over one thread pool. doWork waits for the work to finish,
 * startWork waits until it starts and returns how long that took, and scheduleWork returns right
 * after submitting. Each Work is wrapped in a Worker callable that opens a start latch, imports a
 * transaction when the context carries an Xid, runs the work, releases the transaction and reports
 * each stage to the listener. The queue class is both the pool's work queue and its rejection
 * handler, so the pool adds threads up to its maximum before it queues, and overflow is queued
 * instead of rejected. A start timeout cancels the queued future, and the queue skips cancelled
 * entries when threads take them.
 */
package com.fensalor.connector.work;

import com.fensalor.server.Config;
import com.fensalor.transaction.jta.TransactionManagerImpl;
import com.fensalor.util.Utils;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import com.fensalor.util.concurrent.atomic.Atomic;
import com.fensalor.util.concurrent.atomic.AtomicInteger;

import javax.resource.spi.work.ExecutionContext;
import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkCompletedException;
import javax.resource.spi.work.WorkEvent;
import javax.resource.spi.work.WorkException;
import javax.resource.spi.work.WorkListener;
import javax.resource.spi.work.WorkManager;
import javax.resource.spi.work.WorkRejectedException;

/**
 *
 * This is an implementation of <code>javax.resource.spi.work.WorkManager</code>,
 * backed by a thread pool.
 * <p>
 * Requests are queued when the pool cannot start another thread for them; cancelled
 * requests are skipped when taken out of the queue.
 */
final class WorkManagerImpl implements WorkManager {
    final ThreadPoolExecutor threadpool;

    WorkManagerImpl(int coreThreads, int maxThreads, int keepAliveTime) {
        // A core size of zero or less is raised to one, so the pool keeps at least one thread.
        if (coreThreads <= 0)
            coreThreads = 1;
        QueueHandler handler = new QueueHandler();
        threadpool = new ThreadPool(coreThreads, maxThreads, keepAliveTime, TimeUnit.SECONDS, handler);
    }

    public void doWork(Work work) throws WorkException {
        // Long.MAX_VALUE makes waitUntilStarted wait for the start without a limit.
        doWork(work, Long.MAX_VALUE, null, null);
    }

    public void doWork(Work work, long startTimeout, ExecutionContext context, WorkListener listener)
        throws WorkException
    {
        // Passing true makes addWork block until the work starts or is rejected for a start
        // timeout; future.get then blocks until it completes.
        Future future = addWork(work, true, startTimeout, context, listener);
        try {
            future.get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the interruption is reported as a
            // WorkException.
            Thread.currentThread().interrupt();
            throw new WorkException(e.getMessage(), e);
        } catch (ExecutionException ee) {
            // The complex part is how to set ERROR_CODE of WorkException
            // properly. In Worker#call(), a WorkCompletedException,
            // with detail error code, is thrown, thus we needn't to
            // set error code here.
            Throwable cause = ee.getCause();
            // Worker.call throws WorkCompletedException, so the cause is normally passed on
            // unchanged with its error code.
            if (cause instanceof WorkException) // defensive code
                throw (WorkException) cause;
            else
                throw new WorkException(cause.getMessage(), cause);
        }
    }

    public long startWork(Work work) throws WorkException {
        return startWork(work, Long.MAX_VALUE, null, null);
    }

    public long startWork(Work work, long startTimeout, ExecutionContext context, WorkListener listener)
        throws WorkException
    {
        // The elapsed time covers submission plus any wait in the queue until the worker starts.
        long st = System.currentTimeMillis();
        addWork(work, true, startTimeout, context, listener);
        return System.currentTimeMillis() - st;
    }

    public void scheduleWork(Work work) throws WorkException {
        scheduleWork(work, Long.MAX_VALUE, null, null);
    }

    public void scheduleWork(Work work, long startTimeout, ExecutionContext context, WorkListener listener)
        throws WorkException
    {
        // Passing false means no wait for the start, so startTimeout has no effect for scheduled
        // work.
        addWork(work, false, startTimeout, context, listener);
    }

    private Future addWork(Work work, boolean needStart, long startTimeout, ExecutionContext context, WorkListener listener)
        throws WorkException
    {
        if (work == null)
            throw new NullPointerException();
        Worker worker = new Worker(work, context, listener);
        // workAccepted is fired before submission, so the listener always sees it before
        // workStarted.
        if (listener != null)
            listener.workAccepted(new WorkEvent(this, WorkEvent.WORK_ACCEPTED, work, null));
        Future future = threadpool.submit(worker);
        if (needStart) {
            // On a timeout the future is cancelled without interrupting. FutureTask.cancel returns
            // false only once the task has already completed; in that case the timeout is ignored
            // and the future is returned.
            if (!worker.waitUntilStarted(startTimeout)) {
                // a cancelled work is skipped when it is taken out of the queue.
                boolean cancelled = future.cancel(false); // not mayInterruptIfRunning
                if (cancelled) {
                    WorkException e = new WorkRejectedException("Start timed out");
                    e.setErrorCode(WorkException.START_TIMED_OUT);
                    if (listener != null)
                        listener.workRejected(new WorkEvent(this, WorkEvent.WORK_REJECTED, work, e));
                    throw e;
                }
            }
        }
        return future;
    }

    final class QueueHandler extends LinkedBlockingQueue<Runnable> implements RejectedExecutionHandler
    {
        /**
         * Counts threads that are inside a task; beforeExecute increments it and afterExecute
         * decrements it.
         */
        private AtomicInteger activeCount = Atomic.Integer();

        public QueueHandler() {
        }

        /**
         * Returning false makes the executor add a thread. Example with core 1 and max 50: one
         * busy thread, pool size 1 is not above core, so a second thread starts. Two busy threads:
         * active 2 is not below size 2, so a third starts. With one of two idle, active 1 < 2, so
         * the task is queued for the idle thread.
         */
        @Override
        public boolean offer(Runnable runnable) {
            // If the thread pool is not full, then the work will be
            // executed immediately; if the pool is full, and all
            // works are active, then the handler will be invoked.
            if ((threadpool.getPoolSize() > threadpool.getCorePoolSize())
                 && (activeCount.get() < threadpool.getPoolSize()))
                return super.offer(runnable);
            else
                return false; // cause rejectedExecution()
        }

        /**
         * Reached once the pool is at its maximum size. The task goes into the unbounded queue, so
         * submissions are not turned away for lack of threads; the result of offer is not checked.
         */
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
            super.offer(runnable);
        }

        void incActiveCount() {
            activeCount.incrementAndGet();
        }

        void decActiveCount() {
            activeCount.decrementAndGet();
        }

        /**
         * Cancelled futures are dropped silently, since their callers have already been told about
         * the rejection.
         */
        public Runnable take() throws InterruptedException {
            Runnable runnable;
            do {
                runnable = super.take();
            } while (runnable instanceof Future && ((Future) runnable).isCancelled());
            return runnable;
        }

        @Override
        public Runnable poll() {
            Runnable runnable;
            do {
                runnable = super.poll();
                if (runnable == null)
                    return null;
            } while (runnable instanceof Future && ((Future) runnable).isCancelled());
            return runnable;
        }

        @Override
        public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
            // After each cancelled entry is skipped, the time left is recomputed from the start.
            // Example: with a 60 s timeout and a cancelled entry found at 20 s, the next wait is
            // about 40 s.
            long total = unit.toNanos(timeout);
            long nanos = total;
            long st = Utils.nanoTime(); // start time
            while (nanos > 0) {
                Runnable runnable = super.poll(nanos, TimeUnit.NANOSECONDS);
                if (runnable == null) // timeout
                    return null;
                else if (!(runnable instanceof Future && ((Future) runnable).isCancelled()))
                    return runnable;
                else
                    nanos = total - (Utils.nanoTime() - st);
            }
            return null;
        }
    }

    final class ThreadPool extends ThreadPoolExecutor
    {
        private QueueHandler handler;

        public ThreadPool(int corePoolSize, int maxPoolSize, long keepAliveTime, TimeUnit unit, QueueHandler handler) {
            // The handler is passed twice, once as the work queue and once as the rejection
            // handler.
            super(corePoolSize, maxPoolSize, keepAliveTime, unit, handler, Executors.defaultThreadFactory(), handler);
            this.handler = handler;
        }

        @Override
        protected void beforeExecute(Thread thread, Runnable runnable) {
            handler.incActiveCount();
        }

        @Override
        protected void afterExecute(Runnable runnable, Throwable throwable) {
            handler.decActiveCount();
        }
    }

    final class Worker implements Callable<Object> {
        private Work work;
        private ExecutionContext execContext;
        private WorkListener listener;
        private long acceptTime;
        /**
         * Counted down when call() begins, which releases waitUntilStarted in the submitting
         * thread.
         */
        private CountDownLatch started;
        private boolean txImported;

        Worker(Work work, ExecutionContext execContext, WorkListener listener) {
            this.work = work;
            this.execContext = execContext;
            this.listener = listener;
            // Taken when the worker is built, before submission; workStarted reports the time
            // since then as its elapsed value.
            this.acceptTime = System.currentTimeMillis();
            this.started = new CountDownLatch(1);
        }

        private void preInvoke() throws WorkCompletedException {
            // A transaction is imported only when the context carries an Xid. txImported is set
            // only after recreate succeeds, so postInvoke releases only transactions that were
            // really imported.
            if (execContext != null && execContext.getXid() != null) {
                try {
                    TransactionManagerImpl txManager = (TransactionManagerImpl) Config.getTransactionManager();
                    txManager.recreate(execContext.getXid(), execContext.getTransactionTimeout());
                    txImported = true;
                } catch (WorkException e) {
                    // A WorkException from recreate keeps its message, error code and stack trace
                    // in the new WorkCompletedException.
                    WorkCompletedException e1 = new WorkCompletedException(e.getMessage(), e.getErrorCode());
                    e1.setStackTrace(e.getStackTrace());
                    throw e1;
                } catch (Throwable e) {
                    WorkCompletedException we = new WorkCompletedException(e);
                    we.setErrorCode(WorkCompletedException.TX_RECREATE_FAILED);
                    throw we;
                }
            }
        }

        private Throwable postInvoke(Throwable throwable) {
            if (txImported) {
                try {
                    TransactionManagerImpl txManager = (TransactionManagerImpl) Config.getTransactionManager();
                    txManager.release(execContext.getXid());
                } catch (Throwable e) {
                    // A release failure is reported only when the work itself succeeded; an
                    // earlier failure takes priority.
                    if (throwable == null)
                        throwable = e;
                }
            }
            return throwable;
        }

        // Note: if the transaction cannot be recreated, then a WorkCompletedException is
        // thrown, with error code TX_RECREATE_FAILED; if the work fails otherwise,
        // then a WorkCompletedException is thrown, with error code UNDEFINED.
        public Object call() throws Exception  {
            // The latch opens before the listener is called and before the work runs, so a waiting
            // startWork returns even while workStarted is still running.
            started.countDown(); // work started
            if (listener != null) {
                long elapsed = System.currentTimeMillis() - acceptTime;
                WorkEvent event = new WorkEvent(this, WorkEvent.WORK_STARTED, work, null, elapsed);
                listener.workStarted(event);
            }
            Throwable throwable = null;
            try {
                preInvoke();
                work.run();
            } catch (Throwable e) {
                throwable = e;
            } finally {
                // Running postInvoke in finally releases an imported transaction even when
                // preInvoke or the work throws.
                throwable = postInvoke(throwable);
            }

            WorkCompletedException wce = null;
            if (throwable != null) {
                // A recreate failure is already a WorkCompletedException with TX_RECREATE_FAILED
                // and is kept as it is.
                if (throwable instanceof WorkCompletedException)
                    wce = (WorkCompletedException) throwable;
                else {
                    wce = new WorkCompletedException(throwable);
                    // if throwable is not WorkCompletedException, its error code remains UNDEFINED.
                    wce.setErrorCode(WorkCompletedException.UNDEFINED);
                }
            }

            // On success the completed event carries a null exception.
            if (listener != null) {
                WorkEvent event = new WorkEvent(this, WorkEvent.WORK_COMPLETED, work, wce);
                listener.workCompleted(event);
            }
            // Throwing here makes Future.get throw ExecutionException, which doWork unwraps.
            if (wce != null)
                throw wce;
            else
                return null;
        }

        boolean waitUntilStarted(long startTimeout) throws WorkException
        {
            try {
                // A negative value or Long.MAX_VALUE waits with no limit; any other value is in
                // milliseconds, and zero only reports whether the work has already started.
                if (startTimeout < 0 || startTimeout == Long.MAX_VALUE) {
                    started.await();
                    return true;
                } else
                    return started.await(startTimeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // An interruption while waiting is reported as a WorkException with error code
                // UNDEFINED.
                WorkException we = new WorkException(e);
                we.setErrorCode(WorkException.UNDEFINED);
                throw we;
            }
        }
    }
}
