package com.fensalor.web.http.ajp;

import com.fensalor.net.BlockingListenerThread;
import com.fensalor.net.ListenerThread;
import com.fensalor.web.http.Server;
import com.fensalor.web.http.tcp.TCPEndpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * An endpoint creates and manages inbound and outbound server sockets on a
 * particular IP address and port.
 */
public class AJPEndpoint extends TCPEndpoint implements AJPEndpointMBean {
	public static final String SERVICE_NAME = "AJPEndpoint";

	private static final String DEFAULT_PROTOCOL_TYPE = "AJP13";
	private static final int DEFAULT_PROTOCOL_VERSION = AJPProtocol.AJP_1_3;
	private int version = DEFAULT_PROTOCOL_VERSION;
	private String type = DEFAULT_PROTOCOL_TYPE;
	private String encoding = System.getProperty("file.encoding");

	/**
	 * Create a new <code>AJPEndpoint</code> object.
	 */
	public AJPEndpoint() {
		super(SERVICE_NAME);
	}

	/**
	 * Create a new <code>AJPEndpoint</code> object.
	 * 
	 * @param address
	 *            the IP address to listen on
	 * @param port
	 *            the port number to listen on
	 * @param backlog
	 *            the requested maximum length of the queue of incoming
	 *            connections
	 */
	public AJPEndpoint(String address, int port, int backlog) {
		super(SERVICE_NAME, address, port, backlog);
	}

	/**
	 * Create a new <code>AJPEndpoint</code> object.
	 * 
	 * @param address
	 *            the IP address to listen on
	 * @param port
	 *            the port number to listen on
	 * @param backlog
	 *            the requested maximum length of the queue of incoming
	 *            connections
	 * @param type
	 *            the protocol type
	 */
	public AJPEndpoint(String address, int port, int backlog, String type) {
		super(SERVICE_NAME, address, port, backlog);
		setType(type);
	}

	/**
	 * Create a listener thread to accept connections on this endpoint.
	 * 
	 * @param port
	 *            the port number to listen on
	 * @param backlog
	 *            the requested maximum length of the queue of incoming
	 *            connections
	 * @param address
	 *            the IP address to listen on
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	protected ListenerThread createListener(int port, int backlog,
			InetAddress address) throws IOException {
		ServerSocket socket = new ServerSocket(port, backlog, address);
		return new BlockingListenerThread(this, "AJPListener", socket);
	}

	/**
	 * Handle a connection on this endpoint.
	 * 
	 * @param socket
	 *            the Socket
	 */
	protected void handleConnection(Socket socket) {
		Server server = getServer();
		if (server != null && server.isStarted()) {
			server.handleConnection(new AJPConnection(this, socket, version));
			return;
		}

		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	private void setProtocol(String protocol) {
		if (protocol.equalsIgnoreCase("AJP12")) {
			version = AJPProtocol.AJP_1_2;
		} else if (protocol.equalsIgnoreCase("AJP13")) {
			version = AJPProtocol.AJP_1_3;
		} else if (protocol.equalsIgnoreCase("AJP14")) {
			version = AJPProtocol.AJP_1_4;
		}
	}

	/**
	 * Returns the ajp type.
	 * 
	 * @return the ajp type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the ajp type.
	 * 
	 * @param type
	 *            the ajp type
	 */
	public void setType(String type) {
		this.type = type;
		setProtocol(type);
	}

	/**
	 * Returns the encoding of the ajp request uri.
	 * 
	 * @return the encoding of the ajp request uri
	 */
	public String getURIEncoding() {
		return encoding;
	}

	/**
	 * Sets the encoding of the ajp request uri.
	 * 
	 * @param enc
	 *            the encoding of the ajp request uri
	 */
	public void setURIEncoding(String enc) {
		encoding = enc;
	}
}
