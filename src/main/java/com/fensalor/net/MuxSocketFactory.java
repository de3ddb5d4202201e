package com.fensalor.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

/**
 * A class for creating Java sockets for accessing iSail server behind
 * the multiplexing service.
 */
public class MuxSocketFactory {
	/**
	 * Every socket from this class is opened by this factory and then announced to the
	 * multiplexing service under this protocol.
	 */
	private SocketFactory factory;
	private String protocol;

	/**
	 * Creates a MuxSocketFactory with the given socket factory and underlying
	 * protocol.
	 *
	 * @param	factory	the underlying socket factory.
	 * @param	protocol the "protocol" in the multiplexing service.
	 */
	public MuxSocketFactory(SocketFactory factory, String protocol) {
		this.factory = factory;
		this.protocol = protocol;
	}

	/**
	 * Creates a MuxSocketFactory with the specified protocol. The underlying
	 * socket factory is the {@link SocketFactory#getDefault default factory}.
	 *
	 * @param	protocol	the underlying protocol.
	 */
	public MuxSocketFactory(String protocol) {
		this.factory = SocketFactory.getDefault();
		this.protocol = protocol;
	}

	/**
	 * Creates a MuxSocket connected to the named host and port.
	 */
	public Socket createSocket(String host, int port)
		throws IOException, UnknownHostException {
		// The plain connection is opened first and the protocol handshake runs on it before the
		// socket is returned, so callers get a socket already routed by the service.
		return connect(factory.createSocket(host, port));
	}

	/**
	 * Creates a MuxSocket connected to the named host and port from a local
	 * host and port.
	 */
	public Socket createSocket(String host, int port,
		InetAddress localHost, int localPort)
		throws IOException, UnknownHostException {
		return connect(factory.createSocket(host, port, localHost, localPort));
	}

	/**
	 * Creates a MuxSocket connected to the named host and port.
	 */
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return connect(factory.createSocket(host, port));
	}

	/**
	 * Creates a MuxSocket connected to the named host and port from a local
	 * host and port.
	 */
	public Socket createSocket(InetAddress host, int port,
		InetAddress localHost, int localPort) throws IOException {
		return connect(factory.createSocket(host, port, localHost, localPort));
	}

	private Socket connect(Socket socket) throws IOException {
		try {
			MuxSocket.connect(socket, protocol);
			return socket;
		} catch (IOException e) {
			socket.close();
			throw e;
		}
	}
}
