/*
 * Wraps a ScheduledExecutorService so that, when it is a ScheduledThreadPoolExecutor, each future
 * returned by the schedule methods also removes its task from the executor's queue on cancel.
 * Every other method, including submit and execute, passes straight to the wrapped service. The
 * wrapped futures delegate everything else to the originals.
 */
package com.fensalor.util;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class TimerUtil {
    /**
     * When false, createScheduledFuture returns the executor's futures unchanged.
     */
    private static final boolean  USING_WRAPPED_TIMER = true;

    /**
     * A cancelled task in a ScheduledThreadPoolExecutor stays in its queue until its delay runs
     * out unless the executor's remove-on-cancel policy is set. Removing it at cancel time frees
     * it at once.
     */
    private static <V> ScheduledFuture<V> createScheduledFuture (
        final ScheduledExecutorService service,
        final ScheduledFuture<V>       future
    ) {
        // The ScheduledExecutorService interface gives no access to a queue, so other services
        // keep their futures as they are.
        if (!USING_WRAPPED_TIMER || !(service instanceof ScheduledThreadPoolExecutor)) {
            return future;
        } else {
            final ScheduledThreadPoolExecutor executor =
                (ScheduledThreadPoolExecutor)service;
            // Shared by all calls on this one wrapper, so only the first cancel touches the queue.
            final AtomicBoolean removed = new AtomicBoolean(false);
            return new ScheduledFuture<V>() {
                private void removeTask() {
                    if (removed.compareAndSet(false, true)) {
                        // Runs after cancel whether or not it succeeded; removing a future that is
                        // no longer queued changes nothing.
                        executor.getQueue().remove(future);
                    }
                }
                // Ordering follows the original future's delay.
                public int compareTo(Delayed delayed) {
                    return future.compareTo(delayed);
                }
                public boolean cancel(boolean mayInterruptIfRunning) {
                    boolean ret = future.cancel(mayInterruptIfRunning);
                    removeTask();
                    return ret;
                }
                public V get () throws InterruptedException, ExecutionException {
                    return future.get();
                }
                public V get (long timeout, TimeUnit unit)
                    throws InterruptedException, ExecutionException, TimeoutException
                {
                    return future.get(timeout, unit);
                }
                public boolean isCancelled() { return future.isCancelled(); }
                public boolean isDone() { return future.isDone(); }
                public long getDelay(TimeUnit unit) {
                    return future.getDelay(unit);
                }
            };
        }
    }

    //创建一个计时器
    public static ScheduledExecutorService createTimer(final ScheduledExecutorService service) {
    	// Each call returns a new wrapper, and shutdown and the other lifecycle calls act on the
    	// shared service itself.
    	return new ScheduledExecutorService() {
            public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
                // The service schedules first, and then its future is wrapped. submit and execute
                // below are not wrapped, so cancelling their futures leaves queue handling to the
                // service.
                return createScheduledFuture(service, service.schedule(callable, delay, unit));
            }
            public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
                return createScheduledFuture(service, service.schedule(command, delay, unit));
            }
            // Periodic tasks get the same wrapper, so a cancel also drops the pending next run
            // from the queue.
            public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
                return  createScheduledFuture(service,
                    service.scheduleAtFixedRate(command, initialDelay, period, unit));
            }
            public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
                return createScheduledFuture(service,
                    service.scheduleWithFixedDelay(command, initialDelay, delay, unit));
            }
            public boolean awaitTermination(long timeout, TimeUnit unit)
                        throws InterruptedException { return service.awaitTermination(timeout, unit); }
            // Raw collection types pass through unchanged to the service.
            public List invokeAll (Collection tasks, long timeout, TimeUnit unit)
                        throws InterruptedException          { return service.invokeAll(tasks, timeout, unit); }
            public List invokeAll (Collection tasks)
                        throws InterruptedException          { return service.invokeAll(tasks); }
            public Object invokeAny (Collection tasks, long timeout, TimeUnit unit)
                        throws InterruptedException, ExecutionException, TimeoutException
                                                 { return service.invokeAny(tasks, timeout, unit); }
            public Object invokeAny (Collection tasks)
                        throws InterruptedException, ExecutionException
                                                 { return service.invokeAny(tasks); }
            public boolean isShutdown()          { return service.isShutdown(); }
            public boolean isTerminated()        { return service.isTerminated(); }
            public void shutdown()               { service.shutdown(); }
            public List<Runnable> shutdownNow()  { return service.shutdownNow(); }
            public <T> Future<T> submit(Callable<T> wrkr)                 { return service.submit(wrkr); }
            public <T> Future<T> submit(Runnable wrkr, T t)               { return service.submit(wrkr, t); }
            public Future<?> submit(Runnable wrkr)                        { return service.submit(wrkr); }
            public void execute(Runnable wrkr)                            { service.execute(wrkr); }
        };
    }
}
