/*
 * Implements the servlet async context for one request/response pair. init takes the container's
 * Request/Response from the passed objects, switches the response to async mode and builds a
 * default AsyncEvent. Until returnedToContainer is true, complete() only sets requestedForComplete
 * and a dispatch only sets requestedForDispatch and leaves a pending DispatchRunnable; after that,
 * both run at once. Dispatches and start tasks run on one static cached pool, and
 * postAsyncDispatch then arms the connection handler's timer, runs a queued dispatch, or
 * completes. Listeners are notified in registration order, and a failing listener is logged
 * without stopping the rest.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.EnvContext;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;
import com.fensalor.web.http.ConnectionHandler;
import com.fensalor.web.resources.Resources;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AsyncContextImpl implements AsyncContext {

    /**
     * 异步操作的默认超时时间
     */
    static final long DEFAULT_TIMEOUT_MILLIS = 30 * 1000;

    //所属servlet容器
    private WebContainer container;
    private ServletRequest request;
    private ServletResponse response;
    /**
     * True only when the request and the response passed to init are both the container's own
     * Request and Response classes, not wrappers.
     */
    private boolean hasOriginalRequestAndResponse;
    private Request fensalorRequest;
    private Response fensalorResponse;
    /**
     * Volatile because doDispatch and postAsyncDispatch read it on pool threads; it must be set
     * through setConnectionHandler before either one runs.
     */
    private volatile ConnectionHandler connectionHandler;
    /**
     * When true, the no-argument dispatch() reuses the last dispatch target recorded on the
     * request instead of the current servlet path.
     */
    private boolean zeroArg;
    private long timeoutMills = DEFAULT_TIMEOUT_MILLIS;
    /**
     * These flags are volatile because the container thread sets them and pool threads read them,
     * or the other way round.
     */
    private volatile boolean returnedToContainer = false;
    private volatile boolean requestedForComplete = false;
    private volatile boolean requestedForDispatch = false;
    private AtomicBoolean dispatchInProgress = new AtomicBoolean();
    /**
     * Static, so every AsyncContextImpl shares this one cached pool, which creates threads on
     * demand and reuses idle ones.
     */
    private static final ExecutorService pool = Executors
            .newCachedThreadPool(new AsyncThreadFactory());
    /**
     * Holds the dispatch built by internalDispatch until doDispatch hands it to the pool; it is
     * null when no dispatch is pending.
     */
    private volatile DispatchRunnable dispatchRunnable = null;

    /**
     * Copy-on-write, so fireEvent can iterate while other threads add listeners or clear the list.
     */
    private CopyOnWriteArrayList<AsyncListenerPack> listeners = new CopyOnWriteArrayList<AsyncListenerPack>();
    /**
     * Shared event carrying the request and response given to init; listeners registered without
     * their own pair receive it.
     */
    private AsyncEvent event;
    private Logger log;

    AsyncContextImpl(ServletRequest request, ServletResponse response,
            boolean zeroArg) {
        init(request, response, zeroArg);
    }

    /**
     * Resets per-request state and clears the returned and complete flags; requestedForDispatch,
     * the listeners, the timeout and any pending dispatch keep their current values.
     */
    void init(ServletRequest request, ServletResponse response, boolean zeroArg) {
        this.request = request;
        this.response = response;
        this.zeroArg = zeroArg;

        hasOriginalRequestAndResponse = (request instanceof Request)
                && (response instanceof Response);
        fensalorRequest = Request.getRealRequest(request);
        fensalorResponse = Response.getRealResponse(response);
        // The web container, and from it the logger, come from the container-side request rather
        // than from the possibly wrapped one.
        container = fensalorRequest.getContext();
        //从所属容器获取日志
        log = container.getLogger();
        event = new AsyncEvent(this, request, response);

        setReturnedToContainer(false);
        setRequestedForComplete(false);

        //设定response为异步模式
        fensalorResponse.setAsync(true);
    }

    /* 下面是javax.servlet.AsyncContext接口所定义方法 */

    public void addListener(AsyncListener listener) {
        // Passes this context's own request and response, so getProperEvent builds a new event
        // with those same objects.
        addListener(listener, request, response);
    }

    public void addListener(AsyncListener listener, ServletRequest request,
            ServletResponse response) {
        // Listeners can only be added before the request returns to the container; after that this
        // throws IllegalStateException.
        if (hasReturnedToContainer()) {
            //如果已经返回到容器，不能注册新的监听事件
            throw new IllegalStateException(Resources._T(
                    "ASYNCCONTEXT_METHOD_ILLEGALSTATE", "addListener"));
        }
        listeners.add(new AsyncListenerPack(listener, request, response));
    }

    /**
     * Three cases. If the request is already completed, nothing happens. If it has not returned to
     * the container yet, only the flag is set, and postAsyncDispatch calls complete() later.
     * Otherwise the request is marked completed, onComplete fires, and the response is finished.
     */
    public void complete() {
        if (fensalorRequest.isAsyncCompleted()) {
            return;
        }
        if (!hasReturnedToContainer()) {
            setRequestedForComplete(true);
            return;
        }
        // The flags are set before the listeners fire, so a listener that calls complete() again
        // returns at the first check.
        fensalorRequest.setAsyncStarted(false);
        fensalorRequest.setAsyncCompleted(true);
        //触发onComplete事件
        fireOnComplete();
        try {
            // An IOException from finishing the response is logged and not passed on to the
            // caller.
            fensalorResponse.asyncCompleted();
        } catch (IOException e) {
            log.error("Error in async complete", e);
        }
    }

    /**
     * Creates the listener with its no-arg constructor, then injects the container's environment
     * resources into it. A ServletException is rethrown as it is, and any other throwable is
     * wrapped in one.
     */
    public <T extends AsyncListener> T createListener(Class<T> c)
            throws ServletException {
        AsyncListener listener = null;
        try {
            EnvContext envContext = container.getEnvContext();
            listener = c.newInstance();
            envContext.injectResources(listener, container);
            return (T) listener;
        } catch (ServletException e) {
            throw e;
        } catch (Throwable e) {
            throw new ServletException(e);
        }
    }

    /**
     * With zeroArg, or with a request that is not HTTP, the target comes from the
     * DispatchTargetStack attribute. A named target goes to dispatchName, a path goes to
     * dispatch(path), and a null path falls back to the container request's servlet path. If there
     * is no stack, nothing happens and no exception is thrown.
     */
    public void dispatch() {
        String path = null;
        if (zeroArg || !(request instanceof HttpServletRequest)) {
            DispatchTargetStack dispatchTargetStack = (DispatchTargetStack) fensalorRequest
                    .getAttribute("com.fensalor.RequestDispatcher.lastDispatchedTarget");
            // Without any previous dispatch there is nothing to dispatch to
            if (dispatchTargetStack != null) {
                path = dispatchTargetStack.getLastDispatchTarget();
                boolean isNamed = dispatchTargetStack.isLastNamedDispatch();
                // Ensure that if the dispatch was named, then so is this
                if (path != null) {
                    if (isNamed) {
                        dispatchName(path);
                    } else {
                        dispatch(path);
                    }
                } else {
                    dispatch(getDispatchPath(fensalorRequest));
                }
            }
        } else {
            // The path is servlet path plus path info: "/app" and "/x" give "/app/x".
            path = getDispatchPath((HttpServletRequest) getRequest());
            dispatch(path);
        }
    }

    public void dispatch(String path) {
        dispatch(request.getServletContext(), path);
    }

    public void dispatch(ServletContext context, String path) {
        // The state is claimed before the dispatcher lookup. If the lookup throws,
        // requestedForDispatch is reset and postAsyncDispatch reports the error, which fires
        // onError and sends 500 unless the request is already completed.
        dispatchCheckAndPrepare();
        RequestDispatcherImpl requestDispatcher = null;
        try {
            requestDispatcher = (RequestDispatcherImpl) context
                    .getRequestDispatcher(path);
        } catch (Throwable e) {
            requestedForDispatch = false;
            postAsyncDispatch(e);
            return;
        }
        internalDispatch(requestDispatcher);
    }

    /**
     * Requires that complete() was neither requested nor done. The compareAndSet turns
     * asyncStarted from true to false, so only one dispatch passes per async cycle; a second call
     * finds it false and throws.
     */
    private void dispatchCheckAndPrepare() {
        if (hasRequestedForComplete() || fensalorRequest.isAsyncCompleted()) {
            throw new IllegalStateException(
                    Resources._T("COMPLETE_ALREADY_CALLED_ON_ASYNCCONTEXT"));
        }

        if (!fensalorRequest.asyncStarted.compareAndSet(true, false)) {
            throw new IllegalStateException(
                Resources._T("ASYNC_DISPATCH_CANT_MORE_THAN_ONE"));
        }
        requestedForDispatch = true;
    }

    /**
     * Runs the same state checks as a path dispatch, but looks the target up by servlet name.
     */
    private void dispatchName(String name) {
        dispatchCheckAndPrepare();
        RequestDispatcherImpl requestDispatcher = (RequestDispatcherImpl) request.getServletContext().getNamedDispatcher(name);
        internalDispatch(requestDispatcher);
    }
    
    /**
     * 生成DispatchRunnable并立即分发或等待容器处理
     */
    private void internalDispatch(RequestDispatcherImpl requestDispatcher) {
        dispatchRunnable = new DispatchRunnable(this, requestDispatcher);
        // If the request has not returned yet, the runnable stays pending, and postAsyncDispatch
        // starts it later through doDispatch.
        if (hasReturnedToContainer()) {
            doDispatch();
        }
    }

    public boolean hasRequestedForDispatch() {
        return requestedForDispatch;
    }

    /**
     * connectionHandler must be set before this runs. The flag is cleared and the field is
     * dropped before the task is queued.
     */
    public void doDispatch() {
        connectionHandler.noticeTimeoutWorkerDispatch();
        // Clearing these before queueing stops postAsyncDispatch on the pool thread from seeing
        // the dispatch it is finishing as still pending and running it a second time.
        requestedForDispatch = false;
        DispatchRunnable runnable = dispatchRunnable;
        dispatchRunnable = null;
        pool.execute(runnable);
    }
    
    public ServletRequest getRequest() {
        return request;
    }

    public ServletResponse getResponse() {
        return response;
    }

    public Request getFensalorRequest() {
        return fensalorRequest;
    }

    public Response getFensalorResponse() {
        return fensalorResponse;
    }

    public long getTimeout() {
        return timeoutMills;
    }

    /**
     * Only allowed before the request returns to the container. The value is stored unchecked, so
     * zero or a negative value is kept as given.
     */
    public void setTimeout(long millis) {
        if (hasReturnedToContainer()) {
            throw new IllegalStateException(Resources._T(
                    "ASYNCCONTEXT_METHOD_ILLEGALSTATE", "setTimeout"));
        }
        this.timeoutMills = millis;
    }

    public boolean hasOriginalRequestAndResponse() {
        return hasOriginalRequestAndResponse;
    }
    
    /**
     * Runs the task on the shared pool inside a ServletInvocation for this container, request and
     * response. Any throwable is passed through InvocationContext.leave, and the result is
     * rethrown as a RuntimeException (checked ones wrapped) on the pool thread, not to the caller
     * of start.
     */
    public void start(final Runnable run) {
        Runnable task = new Runnable() {
            public void run() {
                ServletInvocation inv = new ServletInvocation(
                                                container, 
                                                null, 
                                                fensalorRequest, 
                                                fensalorResponse); 
                RuntimeException ex = null; 
                Throwable t = null; 
                try {
                    InvocationContext.enter(inv);
                    run.run();
                } catch (Throwable e) {
                    t = e;
                }
                // leave is called on every path, with null when run() returned normally.
                t = InvocationContext.leave(t); 

                if (t != null) { 
                    if(t instanceof RuntimeException) 
                        ex = (RuntimeException) t; 
                    else 
                        ex = new RuntimeException(t); 
                }

                if (ex != null) {
                    throw ex; 
                }
            }
        };
        pool.execute(task);
    }

    public boolean hasReturnedToContainer() {
        return returnedToContainer;
    }

    public void setReturnedToContainer(boolean returnedToContainer) {
        this.returnedToContainer = returnedToContainer;
    }

    public boolean hasRequestedForComplete() {
        return requestedForComplete;
    }

    void setRequestedForComplete(boolean requestedForComplete) {
        this.requestedForComplete = requestedForComplete;
    }

    boolean isDispatchInProgress() {
        return dispatchInProgress.get();
    }

    /**
     * Set dispatch status. For use by dispatcher.
     */
    void setDispatchInProgress(boolean dispatchInProgress) {
        this.dispatchInProgress.set(dispatchInProgress);
    }

    //清理所有的listener
    public void clearListeners() {
        listeners.clear();
    }

    public void fireOnStartAsync() {
        fireEvent(EventType.Start);
    }

    public void fireOnComplete() {
        fireEvent(EventType.Complete);
    }

    public void fireOnTimeout() {
        fireEvent(EventType.Timeout);
    }
    
    public void fireOnError(Throwable thr) {
        fireEvent(EventType.Error, thr);
    }


    /**
     * 触发所有注册的监听器
     */
    private void fireEvent(EventType type) {
        fireEvent(type, null);
    }
    
    /**
     * Each listener gets the event from getProperEvent. For Error with a non-null throwable, the
     * event is rebuilt to carry it. A throw from any listener, including the
     * IllegalArgumentException from the default branch, is caught and logged, and the loop goes
     * on.
     */
    private void fireEvent(EventType type, Throwable th) {
        for (AsyncListenerPack pack : listeners) {
            try {
                AsyncEvent properEvent = getProperEvent(pack);
                switch (type) {
                    case Start:
                        pack.listener.onStartAsync(properEvent);
                        break;
                    case Complete: 
                        pack.listener.onComplete(properEvent);
                        break;
                    case Timeout:
                        pack.listener.onTimeout(properEvent);
                        break;
                    case Error: 
                        if (th != null) {
                            properEvent = new AsyncEvent(properEvent.getAsyncContext(),
                                    properEvent.getSuppliedRequest(),
                                    properEvent.getSuppliedResponse(),
                                    th);
                        }
                        pack.listener.onError(properEvent);
                        break;
                    default: 
                        throw new IllegalArgumentException("Unknown AsyncEvent type");
                }
            } catch (IOException ioe) {
                logAsyncListenerError(pack, ioe);
            } catch (Throwable t) {
                logAsyncListenerError(pack, t);
            }
        }
    }

    private AsyncEvent getProperEvent(AsyncListenerPack pack) {
        AsyncEvent properEvent = event;
        // Example: addListener(l, null, null) gets the shared event, while a listener registered
        // with its own request and response gets a fresh event holding that pair.
        if (pack.request != null || pack.response != null) {
            properEvent = new AsyncEvent(this, pack.request, pack.response);
        }
        return properEvent;
    }
    
    private void logAsyncListenerError(AsyncListenerPack pack, Throwable t) {
        log.warning(
                "Error invoking AsyncListener of type ["
                        + pack.listener.getClass().getName() + "]", t);
    }

    /**
     * Runs after each dispatch, or after a failed dispatcher lookup. If the request is not
     * completed, it re-arms the timer and runs any queued dispatch, provided complete() was not
     * requested and asyncStarted or requestedForDispatch is true. Otherwise it completes the
     * request. Example: if the servlet called complete() during the dispatch, complete() now
     * finishes the request.
     */
    private void postAsyncDispatch(Throwable th) {
        AsyncContextImpl asyncContextImpl = this;
        // Set first, so the complete() and doDispatch calls below, and calls from other threads,
        // take the immediate path instead of only setting flags.
        asyncContextImpl.setReturnedToContainer(true);
        if (th != null) {
            asyncContextImpl.fireOnError(th);
            if (!asyncContextImpl.fensalorRequest.isAsyncCompleted()) {
                try {
                    // An IOException while sending the 500 is rethrown unchecked on the pool
                    // thread.
                    asyncContextImpl.fensalorResponse.sendError(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        if (!asyncContextImpl.fensalorRequest.isAsyncCompleted()) {
            if (!asyncContextImpl.hasRequestedForComplete() && 
                    (asyncContextImpl.fensalorRequest.isAsyncStarted() || 
                    hasRequestedForDispatch())) {
                
                asyncContextImpl.connectionHandler.initAsyncTimer(asyncContextImpl);
                if (asyncContextImpl.hasRequestedForDispatch()) {
                    asyncContextImpl.doDispatch();
                }
            } else {
                //结束异步请求
                asyncContextImpl.complete();
            }
        }
    }
    
    /**
     * A null servlet path gives null; a null path info gives the servlet path alone.
     */
    private String getDispatchPath(HttpServletRequest request) {
        String result = request.getServletPath();
        if (result == null) {
            return null;
        }
        String pathInfo = request.getPathInfo();
        if (pathInfo == null) {
            return result;
        }
        return result + pathInfo;
    }

    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }
    
    /**
     * Captures the context's request and response when created. Any throwable from asyncDispatch
     * is passed to postAsyncDispatch, and null is passed on success.
     */
    private static final class DispatchRunnable implements Runnable {

        private AsyncContextImpl ac;
        private ServletRequest request;
        private ServletResponse response;
        private RequestDispatcherImpl dispatcher;

        DispatchRunnable(AsyncContextImpl ac,
                RequestDispatcherImpl dispatcher) {
            this.ac = ac;
            this.request = ac.request;
            this.response = ac.response;
            this.dispatcher = dispatcher;
        }

        public void run() {
            Throwable th = null;
            try {
                dispatcher.asyncDispatch(request, response);
            } catch (Throwable t) {
                th = t;
            }
            ac.postAsyncDispatch(th);
        }
    }
    
    private enum EventType {

        Start, Complete, Timeout, Error
    }

    /**
     * Names the pool threads WebAsyncHandler-1, WebAsyncHandler-2 and so on, numbered from 1
     * across the whole shared pool.
     */
    private static final class AsyncThreadFactory implements ThreadFactory {

        ThreadFactory defaultFac = Executors.defaultThreadFactory();
        final AtomicInteger threadNumber = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Thread t = defaultFac.newThread(r);
            t.setName("WebAsyncHandler-" + threadNumber.getAndIncrement());
            return t;
        }
    }

    /**
     * Pairs a listener with an optional request and response; if both are null, the listener
     * receives the shared event.
     */
    private static class AsyncListenerPack {

        ServletRequest request;
        ServletResponse response;
        AsyncListener listener;

        AsyncListenerPack(AsyncListener listener) {
            this(listener, null, null);
        }
        
        AsyncListenerPack(AsyncListener listener, ServletRequest request, 
                ServletResponse response) {
            this.listener = listener;
            this.request = request;
            this.response = response;
        }
    }
}
