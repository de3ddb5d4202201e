/*
 * Connection object that BooterHttpProtocol hands to its HttpProtocol superclass to tie the
 * protocol to an endpoint. Its socket and stream accessors return null, close and the release
 * methods do nothing, and releaseRequest returns false; request bodies and responses travel
 * through the channel held by BooterHttpProtocol instead.
 */
package com.fensalor.art.boot;

import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.tcp.TCPConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class BooterConnection extends TCPConnection {
    public BooterConnection(Endpoint endpoint) {
        super(endpoint);
    }

    public Socket getSocket() {
        return null;
    }

    public void close() throws IOException {

    }

    public InputStream getInputStream() throws IOException {
        return null;
    }

    public HttpProtocol getNextRequest(int idleTimeout) throws IOException {
        return null;
    }

    public OutputStream getOutputStream() throws IOException {
        return null;
    }

    public void releaseInputStream() throws IOException {

    }

    public void releaseOutputStream() throws IOException {

    }

    public boolean releaseRequest(boolean read) throws IOException {
        return false;
    }

}
