/*
 * Creates the client sockets of this SSL stack, all bound to the one SSLContextImpl given at
 * construction. Each creation method hands that context to an SSLSocketImpl constructor, and the
 * socket starts in client mode. The no-argument variant makes an unconnected socket and attaches
 * the context itself. The layering variant runs SSL over a socket that is already connected. The
 * cipher suite lists come from CipherSpec's static lists, not from the context.
 */
package com.fensalor.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Creates client sockets of the own SSL stack.
 */
final class SSLSocketFactoryImpl extends SSLSocketFactory {
    // The implementation of SSL context.
    private SSLContextImpl context;

    SSLSocketFactoryImpl(SSLContextImpl context) {
        super();
        this.context = context;
    }

    // An unconnected socket; connect() makes it usable.
    public Socket createSocket() throws IOException {
        SSLSocketImpl socket = new SSLSocketImpl();
        // Passing the socket as its own transport makes it take its raw streams from the base
        // Socket later, once connect() has run; true selects client mode.
        socket.initialize(context, socket, true);
        return socket;
    }

    public Socket createSocket(String host, int port) throws IOException {
        return new SSLSocketImpl(context, host, port);
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
        throws IOException {
        return new SSLSocketImpl(context, host, port, localHost, localPort);
    }

    public Socket createSocket(InetAddress host, int port) throws IOException {
        return new SSLSocketImpl(context, host, port);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
        int localPort) throws IOException {
        return new SSLSocketImpl(context, address, port, localAddress, localPort);
    }

    // SSL over an already connected socket.
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
        throws IOException {
        // autoClose decides whether closing the SSL socket also closes s.
        return new SSLSocketImpl(context, s, host, port, autoClose);
    }

    public String[] getDefaultCipherSuites() {
        return CipherSpec.getEnabledSuiteNames();
    }

    public String[] getSupportedCipherSuites() {
        return CipherSpec.getSupportedCipherSuites();
    }
}
