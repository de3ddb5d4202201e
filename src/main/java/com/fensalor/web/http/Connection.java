package com.fensalor.web.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

/**
 * A client connection of an endpoint, carrying one request after another.
 */
public abstract class Connection {
    private static final ThreadLocal<HttpProtocol> currentRequest = new ThreadLocal<HttpProtocol>();

    protected Endpoint endpoint;
    protected ConnectionManager manager;
    private volatile boolean async;
    // counted once in the manager, however often the connection is handed to it
    boolean counted;

    protected Connection(Endpoint endpoint) {
        this.endpoint = endpoint;
        if (endpoint != null && endpoint.getServer() != null)
            this.manager = endpoint.getServer().getConnectionManager();
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    /**
     * The request being served on the current thread, or null.
     */
    public static HttpProtocol getCurrentRequest() {
        return currentRequest.get();
    }

    public static void setCurrentRequest(HttpProtocol request) {
        currentRequest.set(request);
    }

    public static void removeCurrentRequest() {
        currentRequest.remove();
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public boolean isAsync() {
        return async;
    }

    public InetAddress getLocalAddress() {
        return null;
    }

    public int getLocalPort() {
        return -1;
    }

    public String getRemoteAddr() {
        return null;
    }

    public String getRemoteHost() {
        return getRemoteAddr();
    }

    public int getRemotePort() {
        return -1;
    }

    public boolean isSecure() {
        return false;
    }

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public abstract void releaseInputStream() throws IOException;

    public abstract void releaseOutputStream() throws IOException;

    /**
     * Reads the next request, waiting at most timeout milliseconds (0: no limit).
     */
    public abstract HttpProtocol getNextRequest(int timeout) throws IOException;

    /**
     * Ends the current request. Returns true if the next request may be read at once.
     */
    public abstract boolean releaseRequest(boolean reuse) throws IOException;

    public abstract void close() throws IOException;
}
