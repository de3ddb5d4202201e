package com.fensalor.net;

import com.fensalor.service.Service;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * For MuxerTest only: a default acceptor on the Muxer (as the HTTP endpoint will be) and the
 * handler of MUX protocol "test"; it answers the first line it reads with "HTTP/1.0 200 OK", that
 * line, and whether the socket is an SSLSocket.
 */
public class TestAcceptorService extends Service
    implements TestAcceptorServiceMBean, MuxAcceptor, MuxProtocolHandler {

    public TestAcceptorService() {
	super("TestAcceptor");
    }

    protected void startService() throws Exception {
	Muxer.getMuxer().registerProtocolHandler("test", this);
    }

    protected void stopService() throws Exception {
	Muxer.getMuxer().unregisterProtocolHandler("test");
    }

    public boolean acceptConnection(InputBuffer preBuf) {
	return true;
    }

    public void handleConnection(String protocol, Socket sock) {
	handleConnection(sock);
    }

    public void handleConnection(Socket sock) {
	try {
	    StringBuilder line = new StringBuilder();
	    int c;
	    while ((c = sock.getInputStream().read()) != -1 && c != '\n') {
		if (c != '\r')
		    line.append((char) c);
	    }
	    OutputStream out = sock.getOutputStream();
	    out.write(("HTTP/1.0 200 OK\r\n\r\n" + line + " secure="
		       + (sock instanceof javax.net.ssl.SSLSocket) + "\n").getBytes("ISO-8859-1"));
	    out.flush();
	} catch (IOException ex) {
	    // the client went away
	} finally {
	    Muxer.closeSocket(sock);
	}
    }
}
