package com.fensalor.net;

/**
 * A ListenerThread is the thread that listens for incoming connections
 * and hands them over to SocketAcceptor.
 *
 */
public abstract class ListenerThread extends Thread {

    protected ListenerThread(String name) {
	super(name);
    }

    public abstract void run();

    /**
     * Stops listening. BlockingListenerThread closes its server socket so the blocked run loop
     * ends.
     */
    public abstract void shutdown();
}
