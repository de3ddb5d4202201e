/*
 * Serves one socket with blocking streams. The socket's input and output streams are fetched
 * lazily and wrapped in buffered streams. Each getNextRequest call builds a TCP_BIOProtocol that
 * reads the request line and headers from the same input stream, so bytes read ahead past one
 * request stay available for the next. close tears the socket down and drops both streams.
 */
package com.fensalor.web.http.tcp;

import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpProtocol;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A blocked I/O connection.
 */
public class TCP_BIOConnection extends TCPConnection {

    private Socket socket;
    private InputStream in;
    private OutputStream out;

    /**
     * Constructs a TCP_BIOConnection object.
     *
     * @param endpoint the endpoint
     * @param socket the socket
     */
    public TCP_BIOConnection(Endpoint endpoint, Socket socket) {
        super(endpoint);
        this.socket = socket;
    }

    @Override
    public Socket getSocket() {
        return socket;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (out == null) {
            out = socket.getOutputStream();
            if (!(out instanceof BufferedOutputStream)) {
                out = new BufferedOutputStream(out);
            }
        }
        return out;
    }

    @Override
    public void releaseOutputStream() throws IOException {
        // Only flushes; the stream stays open for later responses on this connection.
        if (out != null) {
            out.flush();
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (in == null) {
            in = socket.getInputStream();
            // TCP_BIOProtocol.read relies on mark and reset, which BufferedInputStream supports,
            // so an unbuffered socket stream is wrapped.
            if (!(in instanceof BufferedInputStream)) {
                in = new BufferedInputStream(in);
            }
        }
        return in;
    }

    @Override
    public void releaseInputStream() {}

    @Override
    public HttpProtocol getNextRequest(int timeout) throws IOException {
        TCP_BIOProtocol req = new TCP_BIOProtocol(this);
        setCurrentRequest(req);
        req.read(getInputStream(), timeout);
        return req;
    }

    @Override
    public boolean releaseRequest(boolean reuse) {
        // A blocking connection keeps no per-request parse state, so the caller's choice decides
        // reuse directly.
        return reuse;
    }

    @Override
    public void close() throws IOException {
        removeCurrentRequest();
        // The null check makes a second close do nothing, so the connection count is decremented
        // only once.
        if (socket != null) {
            socket.close();
            manager.decrementConnectionCount();
            socket = null;
            in = null;
            out = null;
        }
    }

}
