/*
 * Runs a blocking accept loop on a server socket channel and hands each accepted channel to a
 * SocketChannelAcceptor until shut down. shutdown clears the volatile run flag, then closes the
 * server channel so that a pending accept fails and the loop ends.
 */
package com.fensalor.net;

import com.fensalor.logging.Logger;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class NonBlockingListenerThread extends ListenerThread {
    private SocketChannelAcceptor acceptor;
    private ServerSocketChannel serverChannel;
    private Logger log;
    private volatile boolean keepRunning;

    public NonBlockingListenerThread(SocketChannelAcceptor acceptor, String name,
        ServerSocketChannel serverChannel) {
        super(name);
        this.acceptor = acceptor;
        this.serverChannel = serverChannel;
        log = Logger.getLogger("Muxer");
        keepRunning = true;
    }

    public void run() {
        while (keepRunning) {
            try{
                SocketChannel channel = serverChannel.accept();
                // A channel accepted after shutdown began is closed instead of being handed off.
                if (keepRunning){
                    acceptor.acceptSocketChannel(channel);
                } else {
                    channel.close();
                }
            } catch (Throwable t) {
                // Accept failures are logged and the loop retries; after shutdown the closed
                // channel makes accept throw, and the cleared flag then ends the loop.
                log.debug("Error occurred while accepting incoming connection", t);
            }
        }
    }

    public void shutdown() {
        keepRunning = false;
        try {
            serverChannel.close();
        } catch (IOException ignore) {
        }
    }
}
