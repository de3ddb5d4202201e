/*
 * Creates the plain and SSL sockets the ORB transport asks for, choosing by a type string. The
 * type "SSL" uses factories from the shared Muxer when one exists and the JSSE defaults otherwise.
 * Any other type builds either a channel-backed or a classic socket, according to the ORB's
 * acceptor and connection socket-type settings. setORB must be called before any non-SSL socket is
 * created, because those paths read the ORB's data. Plain client sockets and accepted sockets both
 * get TCP_NODELAY.
 */
package com.fensalor.corba.plugin.ee;

import com.fensalor.corba.ee.pept.transport.Acceptor;
import com.fensalor.corba.ee.spi.orb.ORB;
import com.fensalor.corba.ee.spi.transport.ORBSocketFactory;
import com.fensalor.net.Muxer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class ORBSocketFactoryImpl implements ORBSocketFactory {
    private ORB orb;

    public void setORB(ORB orb) {
        this.orb = orb;
    }

    public ServerSocket createServerSocket(String type, InetSocketAddress addr) throws IOException {
        // Exact, case-sensitive match; a null type throws NullPointerException.
        if (type.equals("SSL")) {
            // Only the port is used; ServerSocketFactory.createServerSocket(int) binds on all
            // local addresses.
            return createSSLServerSocket(addr.getPort());
        } else {
            return createServerSocket(addr);
        }
    }

    public Socket createSocket(String type, InetSocketAddress addr) throws IOException {
        if (type.equals("SSL")) {
            return createSSLSocket(addr.getHostName(), addr.getPort());
        } else {
            return createSocket(addr);
        }
    }

    private ServerSocket createServerSocket(InetSocketAddress addr) throws IOException {
        ServerSocket ss;
        // Taking the socket from a ServerSocketChannel gives it an associated channel; any other
        // setting yields a plain ServerSocket.
        if (orb.getORBData().acceptorSocketType().equals("SocketChannel")) {
            ss = ServerSocketChannel.open().socket();
        } else {
            ss = new ServerSocket();
        }
        try {
            ss.bind(addr);
        } catch (IOException e) {
            // Closes the unbound socket so a failed bind does not leave it open before the error
            // propagates.
            ss.close();
            throw e;
        }
        return ss;
    }

    private Socket createSocket(InetSocketAddress addr) throws IOException {
        Socket s;
        if (orb.getORBData().connectionSocketType().equals("SocketChannel")) {
            // SocketChannel.open(addr) connects in blocking mode before returning.
            s = SocketChannel.open(addr).socket();
        } else {
            s = new Socket(addr.getHostName(), addr.getPort());
        }
        // Disables Nagle's algorithm so small request and reply messages are sent without a
        // coalescing delay.
        s.setTcpNoDelay(true);
        return s;
    }

    private ServerSocket createSSLServerSocket(int port) throws IOException {
        Muxer muxer = Muxer.getMuxer();
        ServerSocketFactory ssf;
        if (muxer != null) {
            ssf = muxer.getSSLServerSocketFactory();
        } else {
            ssf = SSLServerSocketFactory.getDefault();
        }
        // The cast assumes the chosen factory produces an SSLServerSocket; any other socket type
        // would throw ClassCastException.
        SSLServerSocket sss = (SSLServerSocket)ssf.createServerSocket(port);
        return sss;
    }

    private Socket createSSLSocket(String host, int port) throws IOException {
        Muxer muxer = Muxer.getMuxer();
        SocketFactory sf;
        if (muxer != null) {
            sf = muxer.getSSLSocketFactory();
        } else {
            sf = SSLSocketFactory.getDefault();
        }
        return sf.createSocket(host, port);
    }

    public void setAcceptedSocketOptions(Acceptor acceptor, ServerSocket serverSocket, Socket socket) throws SocketException {
        socket.setTcpNoDelay(true);
    }
}
