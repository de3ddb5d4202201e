/*
 * ServerSocket fed by the Muxer instead of an operating-system listen. acceptConnection passes the
 * accept decision to the wrapped acceptor, and handleConnection queues a socket for accept to
 * take. Address and port are reported from the Muxer. close unregisters from the Muxer, closes
 * queued sockets and enqueues the CLOSED sentinel so a blocked accept wakes and throws.
 */
package com.fensalor.net;

import com.fensalor.util.Utils;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * A ServerSocket that receives connections from the Muxer.
 *
 */
final class MuxServerSocket extends ServerSocket implements MuxAcceptor {

    private Muxer muxer;
    private MuxAcceptor acceptor;
    private BlockingQueue<Socket> queue;
    private int timeout = 0;
    private boolean closed = false;

    private static final Socket CLOSED = new Socket();

    public MuxServerSocket(Muxer muxer, MuxAcceptor acceptor, int backlog)
	    throws IOException {
	super();
	if (backlog <= 0) {
	    // A non-positive backlog defaults to a queue of 50 sockets.
	    backlog = 50;
	}
	this.muxer = muxer;
	this.acceptor = acceptor;
	this.queue = Utils.newBlockingQueue(backlog);
    }

    public InetAddress getInetAddress() {
	return muxer.getBindAddress();
    }

    public int getLocalPort() {
	return muxer.getPort();
    }

    public Socket accept() throws IOException {
	if (isClosed()) {
	    throw new SocketException("Socket is closed");
	}

	Socket sock;
	try {
	    // A timeout of 0 waits forever, as with ServerSocket's SO_TIMEOUT. On expiry poll returns
	    // null, which is reported below as SocketTimeoutException.
	    if (timeout == 0) {
		sock = queue.take();
	    } else {
		sock = queue.poll(timeout, TimeUnit.MILLISECONDS);
	    }
	} catch (InterruptedException ex) {
	    throw new InterruptedIOException();
	}

	if (sock == null) {
	    throw new SocketTimeoutException("Accept timed out");
	} else if (sock == CLOSED) {
	    // take and poll remove the sentinel, so it wakes one blocked accept. Later calls fail
	    // through isClosed instead.
	    throw new SocketException("Socket is closed");
	} else {
	    return sock;
	}
    }

    public boolean acceptConnection(InputBuffer preBuf) throws IOException {
	return acceptor.acceptConnection(preBuf);
    }

    public void handleConnection(Socket sock) {
	// A socket is closed instead of queued when this socket is closed or the queue already holds
	// backlog entries.
	if (isClosed() || !queue.offer(sock)) {
	    try {
		sock.close();
	    } catch (Exception ex) {}
	}
    }

    public void close() throws IOException {
	if (isClosed()) {
	    return;
	}
	muxer.unregisterMuxAcceptor(this);
	closed = true;
	Socket sock;
	while ((sock = queue.poll()) != null) {
	    try {
		sock.close();
	    } catch (Exception ex) {}
	}
	// The queue was just drained, so there is room for the sentinel.
	queue.offer(CLOSED);
    }

    public boolean isBound() {
	return true;
    }

    public boolean isClosed() {
	return closed;
    }

    public void setSoTimeout(int timeout) throws SocketException {
	if (isClosed()) {
	    throw new SocketException("Socket is closed");
	} else if (timeout < 0) {
	    throw new IllegalArgumentException("timeout < 0");
	} else {
	    this.timeout = timeout;
	}
    }

    public int getSoTimeout() throws IOException {
	if (isClosed()) {
	    throw new SocketException("Socket is closed");
	} else {
	    return timeout;
	}
    }
}
