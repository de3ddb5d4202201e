/*
 * Creates SSL server sockets that all share one SSLContextImpl. The public constructor takes the
 * lazily built default context, and the package-private one takes the context that created the
 * factory. Each createServerSocket passes that context and its own arguments to
 * SSLServerSocketImpl.
 */
package com.fensalor.security.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * This class implements server sockets using SSL.
 */
public final class SSLServerSocketFactoryImpl
    extends SSLServerSocketFactory {
    // The implementation of SSL context.
    private SSLContextImpl context;

    public SSLServerSocketFactoryImpl() {
        super();
        // Throws RuntimeException if the default context cannot be built.
        context = SSLContextImpl.getDefault();
    }

    SSLServerSocketFactoryImpl(SSLContextImpl context) {
        super();
        this.context = context;
    }

    public ServerSocket createServerSocket(int port) throws IOException {
        return new SSLServerSocketImpl(context, port);
    }

    public ServerSocket createServerSocket(int port, int backlog)
        throws IOException {
        return new SSLServerSocketImpl(context, port, backlog);
    }

    public ServerSocket createServerSocket(int port, int backlog,
        InetAddress ifAddress) throws IOException {
        return new SSLServerSocketImpl(context, port, backlog, ifAddress);
    }

    /**
     * Default suites come from CipherSpec's enabled list, which is separate from the supported
     * list below.
     */
    public String[] getDefaultCipherSuites() {
        return CipherSpec.getEnabledSuiteNames();
    }

    public String[] getSupportedCipherSuites() {
        return CipherSpec.getSupportedCipherSuites();
    }
}
