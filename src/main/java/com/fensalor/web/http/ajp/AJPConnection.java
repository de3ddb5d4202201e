package com.fensalor.web.http.ajp;

import com.fensalor.web.http.Connection;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.ajp12.AJP12Protocol;
import com.fensalor.web.http.ajp12.Ajp12InputStream;
import com.fensalor.web.http.ajp13.AJP13Protocol;
import com.fensalor.web.http.ajp13.Ajp13InputStream;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Represents an AJP connection.
 */
public class AJPConnection extends Connection {

	private Socket socket;
	private InputStream in = null;
	private OutputStream out = null;
	private int version;

	AJPConnection(AJPEndpoint endpoint, Socket socket, int version) {
		super(endpoint);
		this.socket = socket;
		this.version = version;
	}

	/**
	 * Returns a seperate socket connecting to the client.
	 * 
	 * @return a seperate socket connecting to the client
	 */
	public Socket getSocket() {
		return socket;
	}

	/**
	 * Returns the output stream of this connection.
	 * 
	 * @return the output stream of this connection
	 * @throws IOException
	 *             if an I/O error has occurred
	 */
	public OutputStream getOutputStream() throws IOException {
		if (out == null)
			out = new BufferedOutputStream(socket.getOutputStream());
		return out;
	}

	/**
	 * Release the output stream.
	 * 
	 * @throws IOException
	 *             if an I/O error has occurred
	 */
	public void releaseOutputStream() throws IOException {
		if (out != null)
			out.flush();
	}

	/**
	 * Returns the input stream of this connection.
	 * 
	 * @return the input stream of this connection
	 * @throws IOException
	 *             if an I/O error has occurred
	 */
	public InputStream getInputStream() throws IOException {
		if (in == null) {
			if (version == AJPProtocol.AJP_1_2) {
				in = new Ajp12InputStream(socket.getInputStream());
			} else if (version == AJPProtocol.AJP_1_3) {
				in = new Ajp13InputStream(socket.getInputStream());
			}
		}
		return in;
	}

	/**
	 * Release the input stream.
	 */
	public void releaseInputStream() {
	}

	/**
	 * Reads the next request sent by this client.
	 * 
	 * @param timeout
	 *            the number of milliseconds to wait for the next request
	 *            (not used)
	 * @return the next request by this client
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public HttpProtocol getNextRequest(int timeout) throws IOException {
		AJPProtocol protocol = null;
		if (version == AJPProtocol.AJP_1_2) {
			protocol = new AJP12Protocol(this);
		} else if (version == AJPProtocol.AJP_1_3) {
			protocol = new AJP13Protocol(this);
		}
		protocol.read((AjpInputStream) getInputStream());
		return protocol;
	}

	/**
	 * @return keepAlive
	 * @see Connection#releaseRequest(boolean keepAlive)
	 */
	public boolean releaseRequest(boolean keepAlive) {
		return keepAlive;
	}

	/**
	 * Close the connection.
	 * 
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	public void close() throws IOException {
		if (socket != null) {
			socket.close();
			manager.decrementConnectionCount();
			socket = null;
			in = null;
			out = null;
		}
	}
}
