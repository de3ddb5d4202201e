/*
 * Keeps session data in a map plus an LRU list between two sentinels, with the most recently used
 * entries right after lruHead. Older entries are moved out to a SessionStore. start must run
 * before any other call, because it creates the cache, opens the store and schedules two timers.
 * One timer invalidates sessions idle over an hour, checking every minute. The other swaps out the
 * oldest entries beyond 1024 every 30 seconds. getSession reloads swapped-out sessions on a miss,
 * and stop cancels the timers, writes every session to the store and closes it.
 */
package com.fensalor.web.loadbalancer;

import com.fensalor.logging.Logger;
import com.fensalor.server.Config;
import com.fensalor.util.Utils;
import com.fensalor.web.session.SessionStore;
import com.fensalor.web.session.SessionStoreException;
import com.fensalor.web.session.SessionStoreService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The session manager for the LoadBalancer, saves the session data 
 * into the session store.
 *
 */
final class RemoteSessionManager {
	private LoadBalancer	balancer;
    
	private Logger			log;
	
	private SessionStore	store;
	
	private Map<String, RemoteSession> cache;
	
	/**
	 * lruHead and lruTail are sentinels that are never put in the map; real entries lie strictly
	 * between them.
	 */
	private RemoteSession	lruHead;

	private RemoteSession	lruTail;
	
	private Object			invalidateMutex = new Object();
	
	private ScheduledFuture	invalidateReaper;
	
	/**
	 * Counts invalidate passes; every tenth pass, about every ten minutes, also purges expired
	 * entries from the store.
	 */
	private int				invalidateCount;
	
	private Object			swapMutex = new Object();
	
	private ScheduledFuture	swapReaper;

	private static final long SESSION_TIMEOUT_INTERVAL = 60 * 60 * 1000;	// 1h
	
	private static final int MAX_SESSIONS_IN_CACHE = 1024;
	
	private static final long INVALIDATE_CHECK_INTERVAL = 60 * 1000;		// 1m
	
	private static final long SWAP_CHECK_INTERVAL = 30 * 1000;				// 30s
	
	RemoteSessionManager(LoadBalancer balancer) {
		this.balancer = balancer;
		this.log = balancer.getLogger();
	}
	
	void start() throws Exception {
		// The LRU cache.
		this.cache = Utils.newMap();
		this.lruHead = new RemoteSession(this);
		this.lruTail = new RemoteSession(this);
		this.lruHead.next = lruTail;
		this.lruTail.prev = lruHead;
		// Load session store.
		this.store = SessionStoreService.getInstance().getSessionStore("sessions");
		// Schedule reaper thread.
		Runnable minionTask = new Runnable() {
			public void run() {
				try {
					doInvalidate();
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		};
		// The initial delay is 0, so the first pass runs as soon as start schedules it.
		this.invalidateReaper = Config.getTimer().scheduleAtFixedRate(
				minionTask, 0, INVALIDATE_CHECK_INTERVAL, TimeUnit.MILLISECONDS);
		// Schedule the cache reaper.
		minionTask = new Runnable() {
			public void run() {
			    try {
				    doSwap(MAX_SESSIONS_IN_CACHE);
			    } catch(Throwable t) {
			    	t.printStackTrace();
			    }
			}
		};
		this.swapReaper = Config.getTimer().scheduleAtFixedRate(
				minionTask, 0, SWAP_CHECK_INTERVAL, TimeUnit.MILLISECONDS);		
	}
	
	void stop() {
		if(this.invalidateReaper != null) {
			this.invalidateReaper.cancel(true);
			this.invalidateReaper = null;
		}
		if(this.swapReaper != null) {
			this.swapReaper.cancel(true);
			this.swapReaper = null;
		}
		// A watermark of 0 swaps every cached session out, so the store holds them all before it
		// is closed.
		this.saveAllSessions();
		try {
			this.store.close();
		} catch(SessionStoreException e) {
			this.log.error(e.getMessage(), e);
		}
		this.cache = null;
		this.lruHead = null;
		this.lruTail = null;
	}
	
	synchronized RemoteSession getSession(String sid) {
		RemoteSession s = this.cache.get(sid);
		// A cache miss falls back to the store; null means the id is unknown there too.
		if(s == null)
			s = this.swapSessionIn(sid);
		if(s != null) {
			s.access();
			// Moving the session right after the head makes it the last candidate for swapping.
			s.insertAfter(this.lruHead);
		}
		return s;
	}
	
	synchronized RemoteSession putSession(String originator, String sid, byte[] data) {
		RemoteSession s = this.cache.get(sid);
		if(s != null) {
			s.orignatorId = originator;
			// An existing entry is updated in place, without touching its LRU position or last
			// access time.
			s.data = data;
		} else {
			// The limit is 1024 + (1024 << 2) = 5120, so this path swaps only past 5120 entries
			// and then trims back to 1024. Smaller excess is left to the 30-second timer.
			if(this.cache.size() > (MAX_SESSIONS_IN_CACHE + (MAX_SESSIONS_IN_CACHE << 2)))
				this.doSwap(MAX_SESSIONS_IN_CACHE);
			s = new RemoteSession(this);
			s.id = sid;
			s.orignatorId = originator;
			s.data = data;
			this.cache.put(sid, s);
			s.insertAfter(this.lruHead);
		}
		return s;
	}
	
	synchronized void destroySession(RemoteSession s) {
		if(s.isValid()) {
			this.cache.remove(s.id);
			s.remove();
			// Only sessions read back from the store have a stored copy to delete.
			if(s.swapped) {
				try {
					this.store.removeSessionData(s.id);
				} catch(SessionStoreException e) {
					this.reportError(e);
				}
			}
		}
	}
	
	private synchronized List<RemoteSession> computeInvalidateList() {
		long now = System.currentTimeMillis();
		List<RemoteSession> save = Utils.newList();
		// Walks from the tail, the oldest end, towards the head.
		RemoteSession cur = this.lruTail.prev;
		while(cur != this.lruHead) {
		    if(now - cur.lastAccessedTime > SESSION_TIMEOUT_INTERVAL)
		        save.add(cur);
		    cur = cur.prev;
		}
		return save;
	}
	
	private void doInvalidate() {
		synchronized(this.invalidateMutex) {
			// The list is built under the manager lock, and each invalidate then takes that lock
			// again through destroySession.
			List<RemoteSession> dead = this.computeInvalidateList();
			int size = dead.size();
			for(int i = 0; i < size; i++)
			    dead.get(i).invalidate();
			if(size != 0)
				this.log.debug("Invalidated "+size+" sessions");
			if(++this.invalidateCount >= 10) {			
				try {
				    this.store.removeExpiredSessions();
				} catch(SessionStoreException e) {
					this.reportError(e);
				}
				this.invalidateCount = 0;
			}	
		}
	}

	private synchronized List<RemoteSession> computeSwapList(int watermark) {
		// For example, 1100 cached entries with a watermark of 1024 give the 76 oldest sessions,
		// taken from the tail.
		int size = this.cache.size() - watermark;
		if(size <= 0)
			return null;
		List<RemoteSession> save = Utils.newList(size);
		RemoteSession cur = this.lruTail.prev;
		while(size-- != 0) {
			save.add(cur);
			cur = cur.prev;
		}
		return save;
	}
	
	private void doSwap(int watermark) {
		// Locks are taken in the order this, then swapMutex.
		synchronized(this) {
			synchronized(this.swapMutex) {
				List<RemoteSession> save = this.computeSwapList(watermark);
				if(save == null) return;
				int size = save.size();
				for(int i = 0; i < size; i++)
					this.swapSessionOut(save.get(i));
				if(size != 0)
					this.log.debug("Swapped "+size+" session out");
			}
		}
	}
	
	private RemoteSession swapSessionIn(String sid) {
	    byte[]	data = null;
	    RemoteSession s;
	    try {
	    	data = this.store.loadSessionData(sid);
	    	if(data == null)
	    		return null;
	    	s = new RemoteSession(this);
	    	this.deserializeSessionData(s, data);
	    	// Marked so that a later destroy also removes it from the store.
	    	s.swapped = true;
	    } catch(IOException e) {
	    	this.reportError(e);
	    	return null;
	    } catch(SessionStoreException e) {
	    	this.reportError(e);
	    	return null;
	    }
	    // Add it to the cache.
	    synchronized(this) {
	        this.cache.put(sid, s);
	        s.insertAfter(this.lruHead);
	    }
	    return s;
	}
	
	private void swapSessionOut(RemoteSession s) {
		// Unlinked under the lock; doSwap holds it across the store write below as well.
		synchronized(this) {
			this.cache.remove(s.id);
			s.remove();
		}
		try {
			byte[] data = this.serializeSessionData(s);
			// Expiry is the last access plus one hour, e.g. a last access at t ms expires at t +
			// 3,600,000.
			long exp = s.lastAccessedTime + SESSION_TIMEOUT_INTERVAL;
			this.store.storeSessionData(s.id, exp, data);
		} catch(SessionStoreException e) {
			this.reportError(e);
		} catch(IOException e) {
			this.reportError(e);
		}
	}

	byte[] serializeSessionData(RemoteSession session) throws IOException {
        synchronized(session) {
        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
        	DataOutputStream out = new DataOutputStream(bos);
            session.writeExternal(out);
            out.flush();
            return bos.toByteArray();
        }
	}
	
	void deserializeSessionData(RemoteSession session, byte[] data) throws IOException {
        synchronized(session) {
        	ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bis);
            session.readExternal(in);
        }
	}

	synchronized void saveAllSessions() {
		this.doSwap(0);
	}
	
	void reportError(Throwable t) {
		// Only the exception's toString is logged, without a stack trace.
		this.log.error(t.toString());
	}
}
