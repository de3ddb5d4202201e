/*
 * Runs each accepted socket through Muxer.handleConnection on the "MuxHandler" thread pool. The
 * pool's queue is capped at the muxer's maximum number of waiting clients. A socket that cannot be
 * queued within the waiting-client timeout is closed. After shutdown, new sockets are closed at
 * once.
 */
package com.fensalor.net;

import com.fensalor.logging.Logger;
import com.fensalor.util.ThreadPool;
import com.fensalor.util.ThreadPoolService;

import java.net.Socket;

/**
 * Handles incoming connections by assigning them to a thread pool.
 *
 */
final class  ConnectionDispatcher {

    private Muxer muxer;
    private ThreadPool threadPool;
    private long timeout;
    private Logger log;
    private boolean stopped;

    public ConnectionDispatcher(Muxer muxer) {
	this.muxer = muxer;
	this.log = Logger.getLogger("Muxer");
	this.stopped = false;
	int maxWaitCount = muxer.getMaxWaitingClients();
	// The muxer's value is in seconds; for example, 30 becomes 30000 ms.
	this.timeout = muxer.getWaitingClientTimeout() * 1000L;
	threadPool = ThreadPoolService.getThreadPool("MuxHandler");
	threadPool.setMaxQueueSize(maxWaitCount);
	threadPool.start();
    }

    public void dispatch(final Socket socket) {
	if (stopped) {
	    Muxer.closeSocket(socket);
	    return;
	}
	final Muxer muxer = this.muxer;
	Runnable r = new Runnable() {
	    public void run() {
		try {
		    muxer.handleConnection(socket);
		} catch (Exception ex) {
		    // Any exception while handling closes the socket here, because nothing else would.
		    Muxer.closeSocket(socket);
		}
	    }
	};
	if (!threadPool.run(r, timeout)) {
	    log.warning("connection dropped");
	    Muxer.closeSocket(socket);
	}
    }

    public void shutdown() {
	stopped = true;
	threadPool.stop();
    }
}
