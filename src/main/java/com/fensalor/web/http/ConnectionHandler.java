package com.fensalor.web.http;

import com.fensalor.logging.Logger;
import com.fensalor.server.Config;
import com.fensalor.server.VMOptions;
import com.fensalor.web.container.AsyncContextImpl;
import com.fensalor.web.container.AsyncResponseCompletionCallback;
import com.fensalor.web.container.Request;
import com.fensalor.web.resources.Resources;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Serves the requests of one connection, one after another while the connection is kept
 * alive. A request that goes asynchronous leaves the loop; its completion closes the response
 * and carries on with the connection.
 */
public abstract class ConnectionHandler implements Runnable, AsyncResponseCompletionCallback {
    private static final Logger log = Logger.getLogger("web.connection");

    protected ConnectionManager manager;
    protected Connection connection;
    protected String encoding;

    private int keepAliveLeft = -1;
    private volatile HttpProtocol current;
    // The worker is still in handleRequest; a completion meanwhile is left to it.
    private boolean inWorker;
    private boolean completedInWorker;
    private volatile ScheduledFuture<?> asyncTimer;

    public ConnectionHandler(ConnectionManager manager, Connection conn) {
        this.manager = manager;
        this.connection = conn;
        ServerConfig config = manager.getServerConfig();
        if (config != null)
            this.encoding = config.getURIEncoding();
    }

    public void run() {
        try {
            while (serveNext())
                ;
        } catch (Throwable t) {
            log.debug("Error occurred while serving connection", t);
            close();
        } finally {
            Resources.setCurrentResponse(null);
            Connection.removeCurrentRequest();
        }
    }

    // Reads and serves one request. Returns true to go on with the next one on this thread.
    private boolean serveNext() throws IOException {
        ServerConfig config = manager.getServerConfig();
        if (keepAliveLeft < 0)
            keepAliveLeft = config.getKeepAlive() ? config.getMaxKeepAliveRequests() : 0;
        int timeout = config.getKeepAliveTimeout() * 1000;

        HttpProtocol http;
        try {
            http = connection.getNextRequest(timeout);
        } catch (HttpParserException ex) {
            if (ex.request != null)
                sendParserError(ex);
            close();
            return false;
        } catch (SocketTimeoutException ex) {
            close();
            return false;
        } catch (IOException ex) {
            close();
            return false;
        }
        if (http == null) {
            close();
            return false;
        }

        keepAliveLeft--;
        http.keepAliveTimeout = config.getKeepAliveTimeout();
        http.keepAliveLeft = manager.canKeepAlive() && keepAliveLeft > 0 ? keepAliveLeft : 0;

        if (handleRequest(http))
            return false; // asynchronous: the completion goes on
        return finishRequest(http);
    }

    /**
     * Runs the checks of the request and has it served. Returns true if the request went
     * asynchronous and is not finished yet.
     */
    private boolean handleRequest(HttpProtocol http) throws IOException {
        current = http;
        synchronized (this) {
            inWorker = true;
            completedInWorker = false;
        }
        Connection.setCurrentRequest(http);
        long start = System.currentTimeMillis();
        http.makeResponse();
        Resources.setCurrentResponse(http.response);
        http.response.setStartTimeMillis(start);
        try {
            String method = http.requestMethod;
            String requestURI = http.requestURI;
            String decoded = http.fixRequestURI(encoding);

            if (http.getMajorVersion() < 1 && !"GET".equals(method)) {
                http.response.sendError(HttpURLConnection.HTTP_BAD_REQUEST);
            } else if (VMOptions.httpMethodIsDisabled(method)) {
                http.response.sendError(HttpURLConnection.HTTP_BAD_METHOD);
            } else if ("*".equals(requestURI) && "OPTIONS".equals(method)) {
                http.response.setHeader("Allow", "GET, HEAD, POST, PUT, DELETE, OPTIONS, TRACE");
                http.response.setContentLength(0);
            } else if (decoded == null || !decoded.startsWith("/")) {
                http.response.sendError(HttpURLConnection.HTTP_BAD_REQUEST,
                    Resources._T("ERR_BAD_REQUEST_URI", method, requestURI));
            } else {
                service(http);
                Request req = http.request;
                if (req != null && http.response.isAsync()) {
                    AsyncContextImpl ac = (AsyncContextImpl) req.getAsyncContextAnyway();
                    boolean open = ac != null && returnToContainer(ac);
                    synchronized (this) {
                        inWorker = false;
                        if (open && !completedInWorker)
                            return true;
                    }
                }
            }
        } catch (IOException ex) {
            log.debug("I/O error while serving request", ex);
            http.keepAlive = false;
        } catch (Throwable t) {
            log.error(Resources._T("ERR_REQUEST_FAILED", http.requestURI), t);
            if (!http.response.isCommitted()) {
                try {
                    http.response.sendError(t);
                } catch (Throwable ignore) {
                    http.keepAlive = false;
                }
            }
        }
        synchronized (this) {
            inWorker = false;
        }
        http.setResponseTime(System.currentTimeMillis() - start);
        return false;
    }

    /**
     * Serves the request: the connection delegate and the intercepters first, then the server.
     */
    protected abstract void service(HttpProtocol http) throws IOException;

    // The servlet has returned while asynchronous: arm the timeout, run a pending dispatch or
    // a requested complete. Returns true if the request is still open.
    private boolean returnToContainer(AsyncContextImpl ac) {
        Request req = ac.getFensalorRequest();
        ac.setConnectionHandler(this);
        ac.getFensalorResponse().setAsyncResponseCompletionCallback(this);
        ac.setReturnedToContainer(true);
        if (req.isAsyncCompleted())
            return false;
        if (ac.hasRequestedForComplete()) {
            ac.complete();
            return false;
        }
        initAsyncTimer(ac);
        if (ac.hasRequestedForDispatch())
            ac.doDispatch();
        return true;
    }

    /**
     * Arms the timeout of an asynchronous request: when it passes, the listeners are told and
     * the request is completed unless they dispatched or completed it.
     */
    public void initAsyncTimer(final AsyncContextImpl ac) {
        cancelAsyncTimer();
        long timeout = ac.getTimeout();
        if (timeout <= 0)
            return;
        asyncTimer = Config.getTimer().schedule(new Runnable() {
            public void run() {
                Request req = ac.getFensalorRequest();
                if (req.isAsyncCompleted())
                    return;
                ac.fireOnTimeout();
                if (!req.isAsyncCompleted() && !ac.hasRequestedForDispatch())
                    ac.complete();
            }
        }, timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * An asynchronous dispatch is about to run: the timeout no longer applies.
     */
    public void noticeTimeoutWorkerDispatch() {
        cancelAsyncTimer();
    }

    private void cancelAsyncTimer() {
        ScheduledFuture<?> t = asyncTimer;
        if (t != null) {
            t.cancel(false);
            asyncTimer = null;
        }
    }

    /**
     * The asynchronous request has completed: finish it and go on with the connection.
     */
    public void closeResponse() throws IOException {
        cancelAsyncTimer();
        synchronized (this) {
            if (inWorker) {
                completedInWorker = true;
                return;
            }
        }
        HttpProtocol http = current;
        if (http == null)
            return;
        if (finishRequest(http))
            manager.handleConnection(connection);
    }

    /**
     * Closes the response, logs it and releases the request. Returns true if the next request
     * may be read on this connection.
     */
    private boolean finishRequest(HttpProtocol http) {
        current = null;
        boolean keep = false;
        try {
            http.response.close();
            if (http.response.hasError())
                http.keepAlive = false;
            manager.requestDone(http);
            keep = http.keepAlive;
            if (keep && http.input != null && !http.input.skipRemaining())
                keep = false;
            else if (keep && http.input == null && hasUnreadBody(http))
                keep = http.getHttpInputStream().skipRemaining();
            connection.releaseOutputStream();
            connection.releaseInputStream();
            connection.setAsync(false);
            if (http.request != null)
                http.request.release();
            keep = connection.releaseRequest(keep);
        } catch (Throwable t) {
            log.debug("Error occurred while finishing request", t);
            keep = false;
        } finally {
            Resources.setCurrentResponse(null);
            Connection.removeCurrentRequest();
        }
        if (!keep)
            close();
        return keep;
    }

    private static boolean hasUnreadBody(HttpProtocol http) {
        return http.isChunkedTransfer() || http.requestHeaders.getLongHeader("Content-Length") > 0;
    }

    private void sendParserError(HttpParserException ex) {
        HttpProtocol http = ex.request;
        try {
            http.makeResponse();
            http.keepAliveLeft = 0;
            Resources.setCurrentResponse(http.response);
            http.response.sendError(ex.status, ex.getMessage());
            http.response.close();
            manager.requestDone(http);
            connection.releaseOutputStream();
        } catch (Throwable t) {
            log.debug("Error occurred while sending parser error", t);
        }
    }

    private void close() {
        try {
            connection.close();
        } catch (IOException ex) {
            // ignore
        }
    }
}
