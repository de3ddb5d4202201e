/*
 * Supplies the address, port and security details of an HTTP connection by reading them from the
 * socket that subclasses return from getSocket. Each accessor calls getSocket afresh, so a
 * subclass must return its live socket whenever these are called.
 */
package com.fensalor.web.http.tcp;

import com.fensalor.server.VMOptions;
import com.fensalor.web.http.Connection;
import com.fensalor.web.http.Endpoint;

import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public abstract class TCPConnection extends Connection {
    public TCPConnection(Endpoint endpoint) {
        super(endpoint);
    }

    public abstract Socket getSocket();

    public InetAddress getLocalAddress() {
        return getSocket().getLocalAddress();
    }

    public int getLocalPort() {
        return getSocket().getLocalPort();
    }

    public String getRemoteAddr() {
        return getSocket().getInetAddress().getHostAddress();
    }

    public String getRemoteHost() {
        // Does a reverse host name lookup only when VMOptions.enableLookups is on; otherwise
        // returns the textual IP from getRemoteAddr.
        if (VMOptions.enableLookups())
            return getSocket().getInetAddress().getHostName();
        return getRemoteAddr();
    }

    public int getRemotePort() {
        return getSocket().getPort();
    }

    public boolean isSecure() {
        // Security follows only from the socket's type, not from any endpoint setting.
        return (getSocket() instanceof SSLSocket);
    }
}
