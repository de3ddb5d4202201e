/*
 * Wraps a plain Socket so it can be passed on after some of its input has already been read,
 * forwarding options, addresses, output and closing to the wrapped socket. When the four-argument
 * constructor gets a positive byte count, getInputStream lazily builds one shared stream that
 * yields those copied bytes first and then the wrapped socket's input. Otherwise it returns the
 * wrapped socket's stream unchanged. getSocket lets callers reach the socket underneath, and
 * subclasses reach it through the protected field.
 */
package com.fensalor.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;

/**
 * A Socket that forwards every call to the socket it wraps. Bytes that were
 * read from the wrapped socket before it was handed on can be given back: the
 * input stream then returns them first and reads the socket after them.
 *
 */
public class SocketDelegate extends Socket {

    /**
     * Protected so subclasses can forward further calls themselves; getSocket returns the same
     * reference.
     */
    protected Socket sock;
    /**
     * Null when no bytes were given back; it is set only in the constructors, which is why
     * getInputStream can test it without taking the lock.
     */
    private byte[] replay;
    /**
     * Built at most once, under the lock on this.
     */
    private InputStream in;

    public SocketDelegate(Socket sock) {
	super();
	this.sock = sock;
    }

    /**
     * The first len bytes of buf at off are returned by the input stream before the socket's
     * own data.
     */
    public SocketDelegate(Socket sock, byte[] buf, int off, int len) {
	// Only a positive len makes a copy; with len 0 or below, replay stays null and buf and off are
	// never read, so buf may even be null. Example: SocketDelegate(s, null, 0, 0) behaves like
	// SocketDelegate(s).
	this(sock);
	if (len > 0) {
	    replay = new byte[len];
	    System.arraycopy(buf, off, replay, 0, len);
	}
    }

    public Socket getSocket() {
	return sock;
    }

    public void connect(SocketAddress endpoint) throws IOException {
	sock.connect(endpoint);
    }

    public void connect(SocketAddress endpoint, int timeout) throws IOException {
	sock.connect(endpoint, timeout);
    }

    public void bind(SocketAddress bindpoint) throws IOException {
	sock.bind(bindpoint);
    }

    public InetAddress getInetAddress() {
	return sock.getInetAddress();
    }

    public InetAddress getLocalAddress() {
	return sock.getLocalAddress();
    }

    public int getPort() {
	return sock.getPort();
    }

    public int getLocalPort() {
	return sock.getLocalPort();
    }

    public SocketAddress getRemoteSocketAddress() {
	return sock.getRemoteSocketAddress();
    }

    public SocketAddress getLocalSocketAddress() {
	return sock.getLocalSocketAddress();
    }

    public SocketChannel getChannel() {
	return sock.getChannel();
    }

    public InputStream getInputStream() throws IOException {
	// Without replay bytes the wrapped socket's stream is returned directly, so each call gives
	// whatever the wrapped socket returns.
	if (replay == null) {
	    return sock.getInputStream();
	}
	// The lazy check and the assignment share the lock so that concurrent first callers get the
	// same stream; a second stream would replay the bytes again. With 3 replayed bytes, a 10-byte
	// read returns those 3, and only the next read reaches the socket.
	synchronized (this) {
	    if (in == null) {
		in = new SequenceInputStream(new ByteArrayInputStream(replay),
					     sock.getInputStream());
	    }
	    return in;
	}
    }

    public OutputStream getOutputStream() throws IOException {
	return sock.getOutputStream();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
	sock.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay() throws SocketException {
	return sock.getTcpNoDelay();
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
	sock.setSoLinger(on, linger);
    }

    public int getSoLinger() throws SocketException {
	return sock.getSoLinger();
    }

    public void sendUrgentData(int data) throws IOException {
	sock.sendUrgentData(data);
    }

    public void setOOBInline(boolean on) throws SocketException {
	sock.setOOBInline(on);
    }

    public boolean getOOBInline() throws SocketException {
	return sock.getOOBInline();
    }

    public void setSoTimeout(int timeout) throws SocketException {
	sock.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws SocketException {
	return sock.getSoTimeout();
    }

    public void setSendBufferSize(int size) throws SocketException {
	sock.setSendBufferSize(size);
    }

    public int getSendBufferSize() throws SocketException {
	return sock.getSendBufferSize();
    }

    public void setReceiveBufferSize(int size) throws SocketException {
	sock.setReceiveBufferSize(size);
    }

    public int getReceiveBufferSize() throws SocketException {
	return sock.getReceiveBufferSize();
    }

    public void setKeepAlive(boolean on) throws SocketException {
	sock.setKeepAlive(on);
    }

    public boolean getKeepAlive() throws SocketException {
	return sock.getKeepAlive();
    }

    public void setTrafficClass(int tc) throws SocketException {
	sock.setTrafficClass(tc);
    }

    public int getTrafficClass() throws SocketException {
	return sock.getTrafficClass();
    }

    public void setReuseAddress(boolean on) throws SocketException {
	sock.setReuseAddress(on);
    }

    public boolean getReuseAddress() throws SocketException {
	return sock.getReuseAddress();
    }

    /**
     * Closes the wrapped socket itself; the replay stream is not closed here.
     */
    public void close() throws IOException {
	sock.close();
    }

    public void shutdownInput() throws IOException {
	sock.shutdownInput();
    }

    public void shutdownOutput() throws IOException {
	sock.shutdownOutput();
    }

    public String toString() {
	return sock.toString();
    }

    public boolean isConnected() {
	return sock.isConnected();
    }

    public boolean isBound() {
	return sock.isBound();
    }

    public boolean isClosed() {
	return sock.isClosed();
    }

    public boolean isInputShutdown() {
	return sock.isInputShutdown();
    }

    public boolean isOutputShutdown() {
	return sock.isOutputShutdown();
    }

    public void setPerformancePreferences(int connectionTime, int latency,
					  int bandwidth) {
	sock.setPerformancePreferences(connectionTime, latency, bandwidth);
    }
}
