package com.fensalor.net;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * ConnectionHandler is used to control how a connection is handled for
 * when an event is triggered.
 *
 */
class ConnectionHandler {

    protected SocketAdaptor sock;
    private ByteBuffer sendBuf;

    public ConnectionHandler(SocketAdaptor sock) {
	this.sock = sock;
    }

    public ConnectionHandler(SocketAdaptor sock, ByteBuffer data)
    {
	this.sock = sock;
	sendBuf = data;
    }

    public ConnectionHandler(SocketAdaptor sock, String data)
    {
	this.sock = sock;
	// getBytes uses the platform default charset.
	sendBuf = ByteBuffer.wrap(data.getBytes());
    }

    /**
     * Replaces any pending buffer rather than appending to it.
     */
    void addData(ByteBuffer data)
    {
	assert (data != null && data.hasRemaining());
	sendBuf = data;
    }

    /**
     * Writes out any buffered data.  If the data cannot be written in
     * its entirety, the unwritten portion of the response is buffered,
     * and the method will return false.
     */
    boolean sendData() throws IOException
    {
	if(sendBuf == null) return true;
	// One write may send only part of the buffer. The rest stays in sendBuf for the next call.
	sock.write(sendBuf);
	if(!sendBuf.hasRemaining()){
	    sendBuf=null;
	    return true;
	}
	return false;
    }

    public SocketAdaptor getSocket() { return sock; }

    /**
     * Handle a connection.  The implementation is responsible for
     * closing the socket.
     */
    public void handle() throws IOException {
	// Default handling sends nothing: output is half-closed, then the socket is closed.
	sock.shutdownOutput();
	sock.close();
    }
}
