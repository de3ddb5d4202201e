package com.fensalor.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * This class implements server sockets using SSL.
 */
final class SSLServerSocketImpl extends SSLServerSocket {
    // The implementation of SSL context.
    private SSLContextImpl context;
    // Protocols enabled for use on this server sockets.
    private String[] enabledProtocols = null;
    // Cipher suites enabled for use on this server sockets.
    private String[] enabledCipherSuites = null;
    // Whether the server sockets should operate in client mode.
    private boolean clientMode = false;
    // The flag for client authentication;
    // 0 for none, 1 for need, 2 for want.
    private int clientAuth = 0;
    // True if the server sockets are allowed to create new sessions.
    private boolean createNewSession = true;

    // Creates a server sockets with the specified port.
    SSLServerSocketImpl(SSLContextImpl context, int port) throws IOException {
        super(port);
        this.context = context;
    }

    // Creates a server sockets with the specified port and maximum number of
    // connections.
    SSLServerSocketImpl(SSLContextImpl context, int port, int backlog)
        throws IOException {
        super(port, backlog);
        this.context = context;
    }

    // Creates a server sockets with the specified port, maximum number of
    // connections and binds to the specified local IP address.
    SSLServerSocketImpl(SSLContextImpl context, int port, int backlog,
        InetAddress ifAddress) throws IOException {
        super(port, backlog, ifAddress);
        this.context = context;
    }

    /**
     * Accepts a connection to this server socket.
     */
    public Socket accept() throws IOException {
        // implAccept needs an unconnected socket. SSL state is attached only after the TCP
        // connection is accepted, and then this server socket's settings are copied onto it.
        SSLSocketImpl socket = new SSLSocketImpl();

        implAccept(socket);

        // Initialize the SSL socket.
        socket.initialize(context, socket, clientMode);

        // A null field means it was never set or read, so the accepted socket keeps its own
        // default.
        if (enabledCipherSuites != null) {
            socket.setEnabledCipherSuites(enabledCipherSuites);
        }

        if (enabledProtocols != null) {
            socket.setEnabledProtocols(enabledProtocols);
        }

        // clientAuth holds one value, so need and want are exclusive and the last setter called
        // wins.
        if (clientAuth == 1) {
            socket.setNeedClientAuth(true);
        } else if (clientAuth == 2) {
            socket.setWantClientAuth(true);
        }

        // Always copied, so accepted sockets may create sessions unless this was turned off.
        socket.setEnableSessionCreation(createNewSession);

        return socket;
    }

    /**
     * Returns the cipher suites enabled for use on this server sockets.
     */
    public String[] getEnabledCipherSuites() {
        // Reading stores the defaults in the field, so later accepted sockets get them set
        // explicitly.
        if (enabledCipherSuites == null) {
            // The default cipher suites enabled for use on
            // server sockets.
            enabledCipherSuites = CipherSpec.getEnabledSuiteNames();
        }
        return enabledCipherSuites.clone();
    }

    /**
     * Sets the cipher suites enabled for use on this server sockets.
     */
    public void setEnabledCipherSuites(String[] suites) {
        // Arrays are cloned in and out so callers cannot change the stored list afterwards. A null
        // array throws NullPointerException.
        enabledCipherSuites = suites.clone();
    }

    /**
     * Returns the cipher suites supported by this server sockets.
     */
    public String[] getSupportedCipherSuites() {
        return CipherSpec.getSupportedCipherSuites();
    }

    /**
     * Returns the protocols supported by this server sockets.
     */
    public String[] getSupportedProtocols() {
        return CipherSpec.getSupportedProtocols().clone();
    }

    /**
     * Returns the protocols enabled for use on this server sockets.
     */
    public String[] getEnabledProtocols() {
        if (enabledProtocols == null) {
            // The default protocols enabled for use on server sockets.
            enabledProtocols = CipherSpec.getEnabledProtocols();
        }
        return enabledProtocols.clone();
    }

    /**
     * Sets the protocols enabled for use on this server sockets.
     */
    public void setEnabledProtocols(String[] protocols) {
        enabledProtocols = protocols.clone();
    }

    /**
     * Specifies whether accepted connections operate in client mode.
     */
    public void setUseClientMode(boolean clientMode) {
        // Applies only to sockets accepted after the call.
        this.clientMode = clientMode;
    }

    /**
     * Returns whether accepted connections operate in client mode.
     */
    public boolean getUseClientMode() {
        return clientMode;
    }

    /**
     * Specifies whether client authentication is required on accepted connections.
     */
    public void setNeedClientAuth(boolean need) {
        // false resets only a prior need, so setNeedClientAuth(false) leaves an earlier want in
        // place.
        if (need) {
            clientAuth = 1;
        } else if (clientAuth == 1) {
            clientAuth = 0;
        }
    }

    /**
     * Returns whether client authentication is required on accepted connections.
     */
    public boolean getNeedClientAuth() {
        // Reports false in client mode, though the stored flag is kept and still passed to
        // accepted sockets. The same applies to getWantClientAuth.
        return clientMode == false && clientAuth == 1;
    }

    /**
     * Specifies whether client authentication is requested on accepted connections.
     */
    public void setWantClientAuth(boolean want) {
        if (want) {
            clientAuth = 2;
        } else if (clientAuth == 2) {
            clientAuth = 0;
        }
    }

    /**
     * Returns whether client authentication is requested on accepted connections.
     */
    public boolean getWantClientAuth() {
        return clientMode == false && clientAuth == 2;
    }

    /**
     * Specifies whether new connections may establish new sessions.
     */
    public void setEnableSessionCreation(boolean createNewSession) {
        this.createNewSession = createNewSession;
    }

    /**
     * Returns whether new connections may establish new sessions.
     */
    public boolean getEnableSessionCreation() {
        return createNewSession;
    }
}
