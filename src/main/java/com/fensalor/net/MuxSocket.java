package com.fensalor.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * A Socket that completes the MUX handshake during construction, so a failed handshake closes the
 * socket and makes the constructor throw.
 */
public class MuxSocket extends Socket {

    public MuxSocket(String host, int port, String tag)
	    throws UnknownHostException, IOException {
	super(host, port);
	handshake(tag);
    }

    public MuxSocket(InetAddress addr, int port, String tag)
	    throws IOException {
	super(addr, port);
	handshake(tag);
    }

    public MuxSocket(String host, int port, InetAddress localAddr,
		     int localPort, String tag)
	    throws IOException {
	super(host, port, localAddr, localPort);
	handshake(tag);
    }

    public MuxSocket(InetAddress addr, int port, InetAddress localAddr,
		     int localPort, String tag)
	    throws IOException {
	super(addr, port, localAddr, localPort);
	handshake(tag);
    }

    public MuxSocket(String host, int port, boolean stream, String tag)
	    throws IOException {
	super(host, port, stream);
	handshake(tag);
    }

    public MuxSocket(InetAddress host, int port, boolean stream, String tag)
	    throws IOException {
	super(host, port, stream);
	handshake(tag);
    }

    /**
     * Completes the handshake on this socket; a failed handshake closes the socket before the
     * constructor throws.
     */
    private void handshake(String tag) throws IOException {
	try {
	    connect(this, tag);
	} catch (IOException e) {
	    close();
	    throw e;
	}
    }

    /**
     * Sends "MUX <tag>\r\n" and reads one reply line. "+" means success, "-" fails with the text
     * after it, and anything else fails as a bad reply.
     */
    public static void connect(Socket sock, String tag) throws IOException {
	OutputStream out = sock.getOutputStream();
	InputStream in = sock.getInputStream();

	// Write tag
	out.write(("MUX " + tag + "\r\n").getBytes());
	out.flush();

	// Read MUX reply line
	StringBuffer sb = new StringBuffer(32);
	int i;
	// End of stream before a newline ends the line early. An empty reply reports "Bad MUX reply:
	// ".
	while ((i = in.read()) != -1) {
	    // A CR not followed by LF is kept, and the character read after it is handled normally.
	    // "+OK\r\n" yields "+OK".
	    if (i == '\r' && ((i = in.read()) != '\n')) {
		sb.append('\r');
	    }
	    if (i == '\n') {
		break;
	    }
	    sb.append((char) i);
	}
	String reply = sb.toString();
	if (reply.startsWith("+")) {		// OK
	    return;
	} else if (reply.startsWith("-")) {	// ERR
	    throw new IOException(reply.substring(1));
	} else {
	    // For example, a 50-character reply shows its first 40 characters plus "...".
	    if (reply.length() > 40) {
		reply = reply.substring(0, 40) + "...";
	    }
	    throw new IOException("Bad MUX reply: " + reply);
	}
    }
}
