package com.fensalor.corba.plugin.sun.orb15;

import com.fensalor.net.Muxer;
import com.sun.corba.se.pept.transport.Acceptor;
import com.sun.corba.se.spi.orb.ORB;
import com.sun.corba.se.spi.transport.ORBSocketFactory;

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

/**
 * setORB must be called before plain sockets are created, because those paths read the socket type
 * from the ORB data. The SSL paths do not use the ORB.
 */
public class ORBSocketFactoryImpl implements ORBSocketFactory {
    private ORB orb;

    public void setORB(ORB orb) {
	this.orb = orb;
    }

    public ServerSocket createServerSocket(String type, InetSocketAddress addr) 
	throws IOException 
    {
	// "SSL" is matched case-sensitively, and any other type gets a plain socket. For SSL only the
	// port is used, so the server socket binds the wildcard address.
	if (type.equals("SSL")) 
            return createSSLServerSocket(addr.getPort());
	else
	    return createServerSocket(addr);
    }

    public Socket createSocket(String type, InetSocketAddress addr) throws IOException {
	if (type.equals("SSL")) 
	    return createSSLSocket(addr.getHostName(), addr.getPort());
	else
	    return createSocket(addr);
    }
    
    /**
     * If the acceptor socket type is "SocketChannel", return the ServerSocket
     * of a new channel, otherwise a plain ServerSocket; it is bound to the address.
     * @param addr the address to bind to.
     * @throws IOException
     */
    private ServerSocket createServerSocket(InetSocketAddress addr) throws IOException {
	ServerSocket ss = null;
	String s = orb.getORBData().acceptorSocketType();
	// A channel's socket is returned, and a new channel is in blocking mode.
	if (s.equals("SocketChannel")) {
	    ServerSocketChannel ssc = ServerSocketChannel.open();
	    ss = ssc.socket();
	} else {
	    ss = new ServerSocket();
	}
	try {
	    ss.bind(addr);
	} catch (IOException e) {
	    ss.close();
	    throw e;
	}
	return ss;
    }

    /**
     * If the connection socket type is "SocketChannel", return the Socket
     * of a new channel, otherwise a plain Socket; both connected to the address.
     * @param addr the address to connect to.
     * @throws IOException
     */
    private Socket createSocket(InetSocketAddress addr) throws IOException {
	Socket s = null;
	String socketType = orb.getORBData().connectionSocketType();
	if (socketType.equals("SocketChannel")) {
	    SocketChannel sc = SocketChannel.open(addr);
	    s = sc.socket();
	} else {
	    s = new Socket(addr.getHostName(), addr.getPort());
	}
	// Outgoing sockets of both kinds turn off Nagle's algorithm.
	s.setTcpNoDelay(true);
	return s;
    }

    /**
     * @param port the port number, or 0 to use a port number that is automatically allocated.
     * @throws IOException
     */
    private ServerSocket createSSLServerSocket(int port) throws IOException {
	// The Muxer's SSL factories are preferred, and the JVM defaults are used only without a Muxer.
	// The factory must return an SSLServerSocket, or the cast throws.
	Muxer mux = Muxer.getMuxer();
	ServerSocketFactory factory = (mux != null) ?
	    mux.getSSLServerSocketFactory()
	    : SSLServerSocketFactory.getDefault();
	return ((SSLServerSocket)factory.createServerSocket(port));
    }

    /**
     * @param host the host name, or <code>null</code> for the loopback address.
     * @param port the port number, or <code>0</code> to use a port number that is automatically allocated.
     * @throws IOException
     */
    private Socket createSSLSocket(String host, int port) throws IOException {
	Muxer mux = Muxer.getMuxer();
	SocketFactory factory = (mux != null) ?
	    mux.getSSLSocketFactory() : SSLSocketFactory.getDefault();
	return factory.createSocket(host, port);
    }

    /**
     * Accepted sockets also get TCP_NODELAY, matching outgoing ones.
     */
    public void setAcceptedSocketOptions(Acceptor acceptor, ServerSocket serverSocket, Socket socket) 
	throws SocketException
    {
	socket.setTcpNoDelay(true);
    }
}
