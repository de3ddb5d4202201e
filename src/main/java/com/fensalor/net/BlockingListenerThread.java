package com.fensalor.net;

import com.fensalor.logging.Logger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A ListenerThread that listens for incoming connections on the given
 * ServerSocket and hands them over to muxer.
 *
 */
public class BlockingListenerThread extends ListenerThread {

    private SocketAcceptor acceptor;
    private ServerSocket server;
    private Logger log;
    private volatile boolean keepRunning;

    public BlockingListenerThread(SocketAcceptor acceptor, String name,
				  ServerSocket server) {
	super(name);
	this.acceptor = acceptor;
	this.server = server;
	log = Logger.getLogger("Muxer");
	keepRunning = true;
    }

    /**
     * accept blocks until a connection arrives. shutdown closes the server socket to break it out,
     * and that IOException is logged at debug before the loop sees keepRunning false.
     */
    public void run() {
    	while (keepRunning) {
	    try {
		Socket sock = server.accept();
		// A connection that arrives while shutdown is in progress is closed rather than handed to
		// the acceptor.
		if (keepRunning) {
		    acceptor.acceptSocket(sock);
		} else {
		    sock.close();
		}
	    } catch (IOException ex) {
		log.debug("Error occurred while accepting incoming connection",
			  ex);
	    }
	}
    }

    public void shutdown() {
	// Set flag so listener thread won't accept new connections
	keepRunning = false;

	// Closing server socket to stop listener thread
	try {
	    server.close();
	} catch (IOException ex) {
	    // Ignore
	}
    }
}
