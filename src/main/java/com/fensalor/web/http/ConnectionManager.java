/*
 * Hands each connection to a handler on a worker thread from a pool that start creates and stop
 * drops, and counts open connections with a high-water mark. handleConnection closes the
 * connection instead when the pool is stopped, when the count is over the keep-alive plus waiting
 * limit, or when the pool rejects the task. Handlers call canKeepAlive to stop keep-alive once the
 * count passes the keep-alive limit.
 */
package com.fensalor.web.http;

import com.fensalor.logging.Logger;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs a connection handler for each connection on a worker thread and counts the open
 * connections. Connections beyond MaxKeepAliveConnections are served without keep-alive; beyond
 * that plus MaxWaitingClients they are refused.
 */
public abstract class ConnectionManager {
    protected static final Logger log = Logger.getLogger("web.connection");

    private final AtomicInteger connectionCount = new AtomicInteger();
    private volatile int maxConnectionCount;
    private ThreadPoolExecutor workers;

    protected abstract ServerConfig getServerConfig();

    protected abstract ConnectionHandler newConnectionHandler(Connection conn);

    public synchronized void start() {
        if (workers != null)
            return;
        final AtomicInteger seq = new AtomicInteger();
        // With no core threads and a SynchronousQueue, each task goes to an idle thread or to a
        // new one, so the thread count is bounded only by Integer.MAX_VALUE, and idle threads end
        // after 60 seconds.
        workers = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(), new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "HttpHandler-" + seq.incrementAndGet());
                    // Daemon threads do not keep the JVM running.
                    t.setDaemon(true);
                    return t;
                }
            });
    }

    public synchronized void stop() {
        if (workers != null) {
            workers.shutdown();
            workers = null;
        }
    }

    public boolean isStarted() {
        return workers != null;
    }

    /**
     * Serves the connection on a worker thread.
     */
    public void handleConnection(Connection conn) {
        conn.manager = this;
        // A connection comes back here after each asynchronous request completes, so the flag
        // makes sure it is counted only once.
        if (!conn.counted) {
            conn.counted = true;
            incrementConnectionCount();
        }
        ServerConfig config = getServerConfig();
        // A max of 0 or less means no limit; e.g. 100 keep-alive plus 20 waiting gives 120, so the
        // 121st open connection is closed.
        int max = config.getMaxKeepAliveConnections() + config.getMaxWaitingClients();
        // The field is read once, so a concurrent stop cannot null it between the check and
        // execute.
        ThreadPoolExecutor w = workers;
        if (w == null || (max > 0 && getConnectionCount() > max)) {
            log.debug("Connection refused, connections: " + getConnectionCount());
            closeQuietly(conn);
            return;
        }
        try {
            w.execute(newConnectionHandler(conn));
        } catch (RejectedExecutionException ex) {
            closeQuietly(conn);
        }
    }

    private void closeQuietly(Connection conn) {
        try {
            conn.close();
            if (conn instanceof NIOConnection)
                ((NIOConnection) conn).abort();
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Whether a new request may keep its connection open.
     */
    protected boolean canKeepAlive() {
        ServerConfig config = getServerConfig();
        return config.getKeepAlive()
            && getConnectionCount() <= config.getMaxKeepAliveConnections();
    }

    /**
     * Called when a request has been answered (access log and statistics).
     */
    public void requestDone(HttpProtocol http) {
    }

    /**
     * Synchronized so that comparing and raising the maximum isn't interleaved with another
     * increment.
     */
    public synchronized void incrementConnectionCount() {
        int n = connectionCount.incrementAndGet();
        if (n > maxConnectionCount)
            maxConnectionCount = n;
    }

    public void decrementConnectionCount() {
        connectionCount.decrementAndGet();
    }

    public int getConnectionCount() {
        return connectionCount.get();
    }

    public int getMaxConnectionCount() {
        return maxConnectionCount;
    }

    public void resetStatistics() {
        maxConnectionCount = connectionCount.get();
    }
}
