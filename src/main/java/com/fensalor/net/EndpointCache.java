/*
 * Process-wide cache mapping a requested host and port to the endpoint returned by a PING query.
 * The first thread to miss a key stores PENDING_MARKER and runs the query while others on that key
 * wait on the cache monitor. A result is stored under both the requested key and the returned
 * endpoint, so different names for one endpoint share one instance.
 */
package com.fensalor.net;

import com.fensalor.util.Utils;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * A cache for discovered endpoints.
 *
 */
public class EndpointCache {

    private static EndpointCache instance = new EndpointCache();

    private Map<Endpoint, Endpoint> cache = Utils.newMap();
    private boolean waiting = false;

    private static final Endpoint PENDING_MARKER = new Endpoint();

    public static Endpoint getEndpoint(String host, int port)
	    throws UnknownHostException {
	return instance._get(host, port);
    }

    public static void reset() {
	instance._reset();
    }

    private Endpoint _get(String host, int port)
	    throws UnknownHostException {
	Endpoint key = new Endpoint(host, port);
	Endpoint e;
	synchronized (cache) {
	    // A waiting thread that is interrupted gives up and returns null.
	    while ((e = cache.get(key)) == PENDING_MARKER) {
		try {
		    waiting = true;
		    cache.wait();
		} catch (InterruptedException ex) {
		    return null;
		}
	    }
	    if (e != null) {
		return e;
	    } else {
		cache.put(key, PENDING_MARKER);
	    }
	}

	// Only the thread that placed the pending marker sends the
	// PING request; other threads wait for its result.
	Endpoint retVal = null;
	try {
	    retVal = PING.query(host, port);
	} catch (IOException ex) {
	    throw new java.net.UnknownHostException(ex.getMessage());
	} finally {
	    // This also runs when the query fails. The marker is then removed, so a woken waiter finds
	    // no entry and runs its own query.
	    synchronized (cache) {
		if (retVal != null) {
		    Endpoint e2 = cache.get(retVal);
		    if (e2 != null && e2 != PENDING_MARKER) {
			retVal = e2;	// Coalesce endpoints
		    } else {
			cache.put(retVal, retVal);
		    }
		    cache.put(key, retVal);
		} else {
		    cache.remove(key);
		}
		// waiting is shared by all keys, and it lets notifyAll be skipped when no thread has
		// blocked since the last wake-up.
		if (waiting) {
		    waiting = false;
		    cache.notifyAll();
		}
	    }
	}
	return retVal;
    }

    private void _reset() {
	synchronized (cache) {
	    cache.clear();
	}
    }

    private EndpointCache() {}
}
