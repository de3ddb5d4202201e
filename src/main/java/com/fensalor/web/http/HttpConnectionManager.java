/*
 * Builds a handler per connection that routes each request through service: an active connection
 * delegate may answer it, otherwise each intercepter's beforeRequest runs in order and then the
 * server processes the request. requestDone counts hits and bytes written and hands a record to
 * the access logger, which start opens when logging is enabled and stop flushes and shuts down.
 * Without a server config, a default one is made on first need and reused.
 */
package com.fensalor.web.http;

import com.fensalor.web.http.delegate.ConnectionDelegate;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The connection manager of the HTTP server: its handlers pass each request through the
 * connection delegate and the intercepters to the server, and it keeps the access log and the
 * hit and byte counts.
 */
public class HttpConnectionManager extends ConnectionManager {
    private HttpServer server;
    private HttpServerConfig defaultConfig;
    private HttpLogger logger;
    private final AtomicLong hitCount = new AtomicLong();
    private final AtomicLong bytesTransfered = new AtomicLong();

    public HttpConnectionManager(HttpServer server) {
        this.server = server;
    }

    protected ServerConfig getServerConfig() {
        HttpServerConfig config = server.getServerConfig();
        if (config == null) {
            if (defaultConfig == null)
                defaultConfig = new HttpServerConfigImpl();
            config = defaultConfig;
        }
        return config;
    }

    protected ConnectionHandler newConnectionHandler(Connection conn) {
        return new HttpConnectionHandler(this, conn);
    }

    public synchronized void start() {
        super.start();
        ServerConfig config = getServerConfig();
        // Checking logger == null keeps a second start from opening another log.
        if (config.getEnableLog() && logger == null) {
            try {
                logger = new HttpLogger(config.getLogHandler(), config.getLogFormat(),
                    config.getLogFileName(), config.getLogFileLimit(), config.getLogFileCount());
                logger.startup();
            } catch (Exception ex) {
                log.error("Cannot open access log " + config.getLogFileName(), ex);
                // If the log can't be opened, logging stays off and the server still starts.
                logger = null;
            }
        }
    }

    public synchronized void stop() {
        if (logger != null) {
            logger.flush();
            logger.shutdown();
            logger = null;
        }
        super.stop();
    }

    public void requestDone(HttpProtocol http) {
        hitCount.incrementAndGet();
        if (http.output != null)
            bytesTransfered.addAndGet(http.output.getBytesWritten());
        HttpLogger l = logger;
        // The field is read into a local once because stop may null it concurrently.
        if (l != null && l.isStarted())
            l.log(new HttpLogRecord(http));
    }

    public long getHitCount() {
        return hitCount.get();
    }

    public long getBytesTransfered() {
        return bytesTransfered.get();
    }

    public void resetStatistics() {
        super.resetStatistics();
        hitCount.set(0);
        bytesTransfered.set(0);
    }

    /**
     * Serves a request: the connection delegate may answer it, the intercepters see it, then
     * the server processes it.
     */
    void service(HttpProtocol http) throws IOException {
        ConnectionDelegate delegate = null;
        try {
            // A failing getInstance, e.g. with no service registry, is treated as having no
            // delegate.
            delegate = ConnectionDelegate.getInstance();
        } catch (Exception ex) {
            // no service registry: no delegate
        }
        if (delegate != null && delegate.isActive()) {
            delegate.beforeProcess(http);
            try {
                // True means the delegate answered; the intercepters and the server are skipped,
                // but afterProcess still runs.
                if (delegate.process(http))
                    return;
            } finally {
                delegate.afterProcess(http);
            }
        }
        List<IHttpConnectionIntercepter> intercepters = server.getConnectionIntercepters();
        int n = 0;
        try {
            for (IHttpConnectionIntercepter i : intercepters) {
                // n is incremented before the call, so an intercepter whose beforeRequest returns
                // false or throws still gets afterRequest.
                n++;
                if (!i.beforeRequest(http))
                    return;
            }
            server.processRequest(http);
        } finally {
            // afterRequest runs for those n intercepters in forward order; e.g. if the second of
            // three returns false, the first two get it. The size bound guards against a list that
            // shrank meanwhile, and a failing afterRequest is logged so the rest still run.
            for (int k = 0; k < n && k < intercepters.size(); k++) {
                try {
                    intercepters.get(k).afterRequest(http);
                } catch (RuntimeException ex) {
                    log.warning("Connection intercepter failed", ex);
                }
            }
        }
    }

    static final class HttpConnectionHandler extends ConnectionHandler {
        HttpConnectionHandler(HttpConnectionManager manager, Connection conn) {
            super(manager, conn);
        }

        /**
         * The cast holds because the constructor only accepts an HttpConnectionManager.
         */
        protected void service(HttpProtocol http) throws IOException {
            ((HttpConnectionManager) manager).service(http);
        }
    }
}
