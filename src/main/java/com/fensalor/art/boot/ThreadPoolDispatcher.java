package com.fensalor.art.boot;

import com.fensalor.util.ThreadPool;
import com.fensalor.util.ThreadPoolService;

import java.util.concurrent.TimeoutException;

/**
 * <tt>ThreadPoolDispatcher</tt> dispatches an item to a handler
 * and the handler will be executed in a thread pool obtained from
 * the ThreadPoolService.
 *
 * @see com.fensalor.util.ThreadPool
 * @see com.fensalor.util.ThreadPoolService
 */
public abstract class ThreadPoolDispatcher<T> {

    private ThreadPool threadPool;

    protected ThreadPoolDispatcher(String threadPoolId) {
        this.threadPool = ThreadPoolService.getThreadPool(threadPoolId);
    }

    public void dispatch(T item) throws InterruptedException, TimeoutException {
        Runnable handler = newHandler(item);
        this.threadPool.run(handler);
    }

    protected abstract Runnable newHandler(T item);

}
