/*
 * Keeps server sessions in an in-memory map plus a recency list, loads them from a session store
 * on demand, and writes them back when the cache grows too large, when they go idle or when the
 * manager stops. Callers get a session through getSession or createSession, which return it
 * read-locked. Cache and list changes happen under cacheLock, while swapping and invalidation act
 * only on sessions whose write lock is free. start must run before the cache methods, as it builds
 * the cache, opens the store for this virtual host and launches the HouseKeeper thread that runs
 * doClean periodically. An optional timer refreshes the store on a time schedule, and stop tears
 * all of this down.
 */
package com.fensalor.web.session;

import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;
import com.fensalor.util.Sequence;
import com.fensalor.util.TimeExpression;
import com.fensalor.util.TimeExpressionImpl;
import com.fensalor.util.TimeExpressionParseException;
import com.fensalor.util.Utils;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.http.VirtualHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractSessionManager implements SessionManager {
	private SessionService service;
	private VirtualHost vhost;
	protected Logger log;
	protected SessionStore store;
	/**
	 * Maps session id to cached session; puts and removes on this map and on cachedLRU are made
	 * while holding cacheLock.
	 */
	protected Map<String, ServerSession> cachedSessions;
	/**
	 * New and swapped-in sessions are added at the head, so the tail returned by last() holds the
	 * oldest entries, where the swap and expiry scans start.
	 */
	protected Sequence<ServerSession> cachedLRU;
	protected Object cacheLock = new Object();
	/**
	 * Serializes swapNow so only one thread at a time trims the cache back to its limit.
	 */
	protected Object swapLock = new Object();
	protected HouseKeeper houseKeeper;
	/**
	 * RebuildStoreOnSchedule
	 */
	private Timer rebuildSessionStoreTimer;
	private SessionStoreService sessionStoreService;

	/**
	 * Only records collaborators; the cache, store and threads are created in start.
	 */
	protected AbstractSessionManager(SessionService service, VirtualHost vhost) {
		this.service = service;
		this.log = service.getLogger();
		this.vhost = vhost;
	}

	public SessionService getSessionService() {
		return (this.service);
	}

	public VirtualHost getVirtualHost() {
		return (this.vhost);
	}

	public int getDefaultSessionTimeout() {
		return (this.service.getDefaultSessionTimeout());
	}

	public int getMaxSessionsInCache() {
		return (this.service.getMaxSessionsInCache());
	}

	public int getInvalidateCheckInterval() {
		return (this.service.getSessionInvalidateCheckInterval());
	}

	public int getSwapCheckInterval() {
		return (this.service.getSessionSwapCheckInterval());
	}

	public boolean isDistributable() {
		return (this.service.getDistributable());
	}

	public int getPassivateSessionTime() {
		return (this.service.getPassivateSessionTime());
	}

	public boolean isPersisteSession() {
		return (this.service.getPersisteSession());
	}

	public void start() throws Exception {
		this.cachedSessions = Utils.newMap();
		this.cachedLRU = new Sequence<ServerSession>();
		this.sessionStoreService = SessionStoreService.getInstance();
		// There is one store per virtual host, e.g. server name h and port 80 give the store h_80.
		String storeName = this.vhost.getServerName() + "_"
				+ this.vhost.getServerPort();
		this.store = this.sessionStoreService.getSessionStore(storeName);
		this.houseKeeper = new HouseKeeper();
		this.houseKeeper.start();
		//RebuildStoreOnSchedule
		if (sessionStoreService.isScheduleStrategy()) {
			try {
				// Daemon timer, so a pending rebuild does not keep the JVM from exiting.
				rebuildSessionStoreTimer = new Timer("RebuildSessionStoreThread", true);
				TimeExpression timeExpression = new TimeExpressionImpl(sessionStoreService.getRebuildStoreOnSchedule());
				// A null next time means the schedule has no further runs, so the timer is dropped
				// at once.
				Date nextTime = timeExpression.getNextTime();
				if (nextTime != null) {
					TimerTask timerTask = new RebuildStoreTimerTask(timeExpression);
					rebuildSessionStoreTimer.schedule(timerTask, nextTime);
				} else {
					log.info("Time schedule that you have defined time schedule is completed!");
					if (rebuildSessionStoreTimer != null) {
						rebuildSessionStoreTimer.cancel();
						rebuildSessionStoreTimer = null;
					}
				}
			} catch (Exception e) {
				log.warning("Parse the Time Expression Exception. It is because: " + e.getMessage());
				// On any failure the schedule text is cleared before the strategy is set again,
				// and the partly built timer is cancelled.
				sessionStoreService.setRebuildStoreOnSchedule("");
				sessionStoreService.setRebuildStoreStrategy();

				if (rebuildSessionStoreTimer != null) {
					rebuildSessionStoreTimer.cancel();
					rebuildSessionStoreTimer = null;
				}
			}
		}
	}

	public void stop() {
		// The housekeeper is joined first, so no doClean pass runs while sessions are saved and
		// the store is closed.
		this.houseKeeper.shutdown();

		if (this.service.getPersisteSession()) {
			// Saving comes before refresh and close because it writes cached sessions into the
			// store.
			saveAllSessions();
		}
		
		try {
			// RebuildStoreOnShutDown
			if (sessionStoreService.isShutDownStrategy()) {
				log.debug("The RebuildStoreOnShutDown strategy is rebuilding the session store.");
				this.store.refresh();
			}

			this.store.close();
		} catch (SessionStoreException e) {
			log.error(e.getMessage(), e);
		}
		
		/**
		 * stop timer
		 */
		if (rebuildSessionStoreTimer != null) {
			rebuildSessionStoreTimer.cancel();
			rebuildSessionStoreTimer = null;
		}
		this.cachedSessions = null;
		this.cachedLRU = null;
	}

	public int getSessionsInCache() {
		return this.cachedSessions.size();
	}

	/**
	 * Returns the session of the specified id.  If the session is
	 * not in cache, then it is loaded from the session store.
	 */
	public ServerSession getSession(String id) {
		ServerSession session = getSessionById(id);
		if (session != null) {
			// The session is returned read-locked and the caller must release it (releaseSession
			// in the cache-based subclass unlocks it); while the read lock is held, the
			// housekeeper's tryLock on the write lock fails, so an in-use session is neither
			// swapped out nor invalidated.
			session.readLock().lock();
			session.setNew(false); // mark old
		}
		return (session);
	}

	public boolean isSessionIdValid(String id) {
		// Looking up an uncached id loads it from the store and caches it, so this check has that
		// side effect.
		ServerSession s = getSessionById(id);
		return (s != null);
	}

	private ServerSession getSessionById(String id) {
		ServerSession session;
		synchronized (this.cacheLock) {
			session = this.cachedSessions.get(id);
		}
		if (session == null) {
			// The test is strictly greater, so the cache may exceed its limit by one before
			// swapNow trims it back to the limit ahead of adding the loaded session.
			if (getSessionsInCache() > getMaxSessionsInCache())
				swapNow();
			// Passing true puts the loaded session into the cache; a store miss or a load error
			// yields null.
			session = swapSessionIn(id, true);
		} else {
			// Ensure the session is awake
			try {
				session.activate();
			} catch (Exception e) {
				reportError(e);
			}
		}
		return (session);
	}

	/**
	 * Creates the session of the specified id.
	 */
	public ServerSession createSession(String id) {
		ServerSession session;
		if (getSessionsInCache() > getMaxSessionsInCache())
			swapNow();
		// A null id gets a freshly generated id and skips the lookup; a given id that is already
		// cached is returned read-locked instead of being replaced.
		if (id == null) {
			id = this.service.generateSessionId().getId();
		} else {
			synchronized (this.cacheLock) {
				session = this.cachedSessions.get(id);
			}
			if (session != null) {
				// Ensure the session is awake
				try {
					session.activate();
				} catch (Exception e) {
					reportError(e);
				}
				session.readLock().lock();
				session.setNew(false); // mark old
				return (session);
			}
		}
		
		// New sessions go to the head of the LRU list already read-locked, as in getSession.
		session = new ServerSession(id, this);
		session.readLock().lock();
		synchronized (this.cacheLock) {
			this.cachedSessions.put(id, session);
			this.cachedLRU.addFirst(session);
		}
		return (session);
	}

	public void destroySession(Session session) {
		String id = session.getId();

		// Remove from the LRU cache
		synchronized (this.cacheLock) {
			ServerSession ss = this.cachedSessions.remove(id);
			if (ss != null)
				ss.remove();
		}

		// Remove from the store
		if (((ServerSession) session).isSwapped()) {
			try {
				this.store.removeSessionData(id);
			} catch (SessionStoreException e) {
				reportError(e);
			}
		}
	}
	
	/**
	 * Invalidates timeouted sessions here
	 */
	private void invalidateStoreSessions() {
		ServerSession session;
		try {
			List<String> ids = this.store.computeExpiredSessions();
			for (String id : ids) {
				// Expired sessions are loaded for invalidation but not added to the cache. A cached
				// one is live and expires by its own timeout in the cache. Sessions whose write lock
				// is busy are skipped until a later run.
				boolean cached;
				synchronized (this.cacheLock) {
					cached = this.cachedSessions.containsKey(id);
				}
				// The one-argument swapSessionIn loads without caching, so an invalidated store
				// session never enters the LRU list.
				session = cached ? null : swapSessionIn(id);
				if (session != null && session.isLocal()
						&& session.writeLock().tryLock()) {
					try {
						session.invalidate();
					} catch (IllegalStateException e) {
						log.fatal(id + e.getMessage());
					} catch (Exception e) {
						log.warning("Exception from invalidating Session,ID " + id);
					} finally {
						session.writeLock().unlock();
					}
				}
			}
		} catch (SessionStoreException e) {
			reportError(e);
		}
	}

	private List<ServerSession> computeCacheInvalidateList() {
		long now = System.currentTimeMillis();
		List<ServerSession> list = Utils.newList();
		synchronized (this.cacheLock) {
			// Walks every session, as their timeouts differ. A non-local session is skipped. One
			// idle exactly its timeout does not match.
			// With a 1800 s timeout a session expires once idle more than 1 800 000 ms.
			for (ServerSession s = this.cachedLRU.last(); s != null; s = (ServerSession) s.previous()) {
				int interval = s.getMaxInactiveInterval();
				// A timeout of zero or less is replaced by the default, so the negative case below
				// arises only when the default itself is negative.
				if (interval <= 0) {
					interval = getDefaultSessionTimeout();
				}
				long used = now - s.getLastAccessedTime();
				// A negative timeout never expires.
				if ((interval >= 0 && used > interval * 1000L) && s.isLocal()) {
					list.add(s);
				}
			}
		}
		return list;
	}

	/**
	 * Invalidates timeouted sessions in memory cache
	 */
	private void invalidateCacheSessions() {
		for (ServerSession session : computeCacheInvalidateList()) {
			// A session in use holds a read lock, so tryLock fails and the session waits for a
			// later run.
			if (session.writeLock().tryLock()) {
				try {
					session.invalidate();
				} catch (Exception e) {
					reportError(e);
				} finally {
					session.writeLock().unlock();
				}
			}
		}
	}

	protected void doClean() {
		invalidateCacheSessions();

		invalidateStoreSessions();

		// RebuildStoreOnMaxFileSize
		if (sessionStoreService.isMaxFileSizeStrategy()) {
			log.debug("The RebuildStoreOnMaxFileSize strategy is rebuilding the session store.");
			try {
				this.store.refresh();
			} catch (SessionStoreException e) {
				reportError(e);
			}
		}

		// Idle swapping starts only once the list holds at least half the cache limit; with a
		// limit of 1000 that is 500 sessions.
		if (this.cachedLRU.size() >= getMaxSessionsInCache() >> 1) {
			swapIdleSessions();
		}
	}

	public void releaseHttpSession(WebContainer container) {
		// When configured, each valid cached session drops its part for the stopped container; ids
		// are copied under cacheLock first, so removeContextSession runs without holding the lock.
		if (this.service.getDestorySessionOnApplicationStop()) {
			Collection<String> keys = new ArrayList<String>();
			synchronized (cacheLock) {
				for (Iterator<String> iterator = cachedSessions.keySet()
						.iterator(); iterator.hasNext();) {
					keys.add(iterator.next());
				}
			}
			ServerSession session;
			for (String id : keys) {
				synchronized (cacheLock) {
					session = cachedSessions.get(id);
				}
				if (session != null && session.isValid()) {
					session.removeContextSession(container);
				}
			}
		}
	}

	private List<ServerSession> computeSwapList(int limit) {
		synchronized (cacheLock) {
			int number = this.cachedSessions.size();
			// Example: 1005 cached sessions with a limit of 1000 give 5, taken from the LRU tail;
			// limit 0 from saveAllSessions takes every session.
			int count = number - limit; // # sessions to remove
			if (count <= 0)
				return null;

			List<ServerSession> list = Utils.newList(count);
			ServerSession s = this.cachedLRU.last();
			for (int i = 0; s != null && i < count; i++) {
				list.add(s);
				s = (ServerSession) s.previous();
			}
			return (list);
		}
	}

	private List<ServerSession> computeIdleSesssionList(long idleInterval) {
		long now = System.currentTimeMillis();
		List<ServerSession> list = Utils.newList();

		if (idleInterval < 0)
			return null;

		idleInterval = idleInterval * 1000L;

		synchronized (cacheLock) {
			// The scan stops at the first local session idle for less than the interval, so
			// sessions nearer the head are not examined; non-local ones met on the way are always
			// collected. With 600 s, a session last used 700 s ago is collected.
			for (ServerSession s = this.cachedLRU.last(); s != null
					&& ((now - s.getLastAccessedTime() >= idleInterval) || !s
							.isLocal()); s = (ServerSession) s.previous()) {
				list.add(s);
			}
		}

		return list;
	}

	private void swapIdleSessions() {
		long idleInterval = getPassivateSessionTime();
		if (idleInterval <= 0) {
			/*
			 * If the session idle interval is not positive, then do not
			 * swap out idle sessions
			 */
			return;
		}

		List<ServerSession> list = computeIdleSesssionList(idleInterval);
		swapSessionList(list);

		if (log.isLoggable(Level2.DEBUG) && list.size() != 0)
			log.debug("swap out "+list.size()+" idle sesssion");
	}

	private void doSwap(int limit) {
		List<ServerSession> list = computeSwapList(limit);
		if (list == null)
			return;

		swapSessionList(list);

		if (log.isLoggable(Level2.DEBUG) && list.size() != 0)
			log.debug("Swapped " + list.size() + " sessions out");
	}

	private void swapSessionList(List<ServerSession> list) {
		if (list == null) {
			return;
		}
		for (ServerSession session : list) {
			// Sessions whose write lock is taken, including those read-locked by a request, are
			// skipped and stay cached.
			if (session.writeLock().tryLock()) {
				try {
					swapSessionOut(session);
				} finally {
					session.writeLock().unlock();
				}
			}
		}
	}

	private ServerSession swapSessionIn(String id, boolean local) {
		ServerSession session = swapSessionIn(id);
		if (local && (session != null)) {
			// The session is flagged for synchronization; a non-local one is unmarked as backup
			// and flagged as modified since swap-out, which makes swapSessionOut write it again
			// instead of skipping it.
			session.setNeedSyn(true);
			if (!session.isLocal()) {
				session.markBackup(false);
				session.setModifiedFromSwapOut(true);
			}
			// place the swapped in session to the cache
			synchronized (this.cacheLock) {
				this.cachedSessions.put(id, session);
				this.cachedLRU.addFirst(session);
			}
			return (session);
		}
		return (session);
	}

	protected ServerSession swapSessionIn(String id) {
		try {
			byte[] content = this.store.loadSessionData(id);
			if (content == null)
				return null;

			ServerSession session = new ServerSession(id, this);
			session.unmarshalSessionData(content);
			// Swapped plus not-modified marks a copy identical to the stored one, which
			// swapSessionOut and destroySession rely on.
			session.setSwapped(true);
			session.setModified(false);
			return (session);
		} catch (SessionStoreException e) {
			reportError(e);
			return (null);
		} catch (IOException e) {
			reportError(e);
			return (null);
		} catch (ClassNotFoundException e) {
			reportError(e);
			return (null);
		}
	}

	public SessionStore getSessionStore() {
		return this.store;
	}

	protected void swapSessionOut(ServerSession session) {
		synchronized (this.cacheLock) {
			this.cachedSessions.remove(session.getId());
			session.remove();
		}

		// skip persisting the unchanged session
		if (session.isSwapped() && !session.isModifiedFromSwapOut())
			return;

		try {
			byte[] content = session.marshalSessionData();
			int interval = session.getMaxInactiveInterval();
			if (interval <= 0) {
				interval = getDefaultSessionTimeout();
			}
			long maxInactiveInterval = interval * 1000L;
			// A negative timeout never expires.
			long exiredTime = interval < 0 ? Long.MAX_VALUE : session.getLastAccessedTime()
					+ maxInactiveInterval;
			this.store.storeSessionData(session.getId(), exiredTime, content);
		} catch (SessionStoreException e) {
			reportError(e);
		} catch (IOException e) {
			reportError(e);
		}
	}

	public byte[] serializeSessionData(Session session) throws IOException {
		// Listeners are notified before the attributes are written, matching the activation event
		// fired after reading in deserializeSessionData.
		session.fireWillPassivateEvent();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		SessionOutputStream out = new SessionOutputStream(bos);
		session.writeExternal(out);
		out.flush();
		return (bos.toByteArray());
	}

	public void deserializeSessionData(Session session, byte[] content)
			throws IOException, ClassNotFoundException {
		ByteArrayInputStream bis = new ByteArrayInputStream(content);
		// The input stream is built with the virtual host this manager serves.
		session.readExternal(new SessionInputStream(bis, this.vhost));
		session.fireDidActivateEvent();
	}

	synchronized void saveAllSessions() {
		// A limit of 0 makes doSwap write out every cached session whose write lock is free.
		doSwap(0);
	}

	void reportError(Throwable th) {
		log.error("error", th);
	}

	void swapNow() {
		synchronized (this.swapLock) {
			// Rechecked under swapLock because another thread may have trimmed the cache while
			// this one waited.
			if (getSessionsInCache() > getMaxSessionsInCache()) // recheck
				doSwap(getMaxSessionsInCache());
		}
	}

	/**
	 * Housekeeper is the thread used by the session manager to periodically
	 * invalidate expired sessions and swap idle sessions out to the store.
	 */
	class HouseKeeper extends Thread {
		private boolean stopped = false;

		public HouseKeeper() {
			super("HTTPSessionSwapper");
		}

		/**
		 * The flag is set and notify is called under the monitor so a waiting run wakes at once;
		 * the join then makes stop return only after any running doClean ends. An interrupt while
		 * joining ends the wait early.
		 */
		public void shutdown() {
			synchronized (this) {
				this.stopped = true;
				this.notify();
			}
			try {
				this.join();
			} catch (InterruptedException e) {
			}
		}

		public void run() {
			for (;;) {
				// The interval is reread each cycle; zero or negative seconds fall back to 60 000
				// ms.
				long interval = getInvalidateCheckInterval() * 1000L;
				if (interval <= 0) {
					interval = 60000;
				}
				try {
					synchronized (this) {
						if (!this.stopped) {
							try {
								this.wait(interval);
							} catch (InterruptedException e) {
								break;
							}
						}
					}

					// Checked after waking, so a shutdown notify skips the final clean.
					if (this.stopped)
						break;

					doClean();
				} catch (Throwable th) {
					// Any failure is printed and the loop continues, so one bad pass does not end
					// housekeeping.
					th.printStackTrace();
				}
			}
		}
	}
	
	// RebuildStoreOnSchedule
	private class RebuildStoreTimerTask extends TimerTask {
		private TimeExpression timeExpression;

		public RebuildStoreTimerTask(TimeExpression timeExpression) {
			this.timeExpression = timeExpression;
		}

		/**
		 * After refreshing, a new task is scheduled because a TimerTask instance cannot be
		 * scheduled twice; the timer is cancelled once the expression has no next time or fails to
		 * compute one.
		 */
		public void run() {
			try {
				log.debug("The RebuildStoreOnSchedule strategy is rebuilding the session store.");
				AbstractSessionManager.this.store.refresh();
			} catch (SessionStoreException e) {
				log.error(e.getMessage(), e);
			}

			try {
				Date nextTime = timeExpression.getNextTime();
				if (nextTime != null) {
					TimerTask timerTask = new RebuildStoreTimerTask(timeExpression);
					rebuildSessionStoreTimer.schedule(timerTask, nextTime);
				} else {
					log.info("Time schedule that you have defined time schedule is completed!");
					if (rebuildSessionStoreTimer != null) {
						rebuildSessionStoreTimer.cancel();
					}
				}
			} catch (TimeExpressionParseException e) {
				log.error("Get next time Exception. It is because: " + e.getMessage());
				if (rebuildSessionStoreTimer != null) {
					rebuildSessionStoreTimer.cancel();
				}
			}
		}
	}
}
