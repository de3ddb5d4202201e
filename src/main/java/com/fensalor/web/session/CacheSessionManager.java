package com.fensalor.web.session;

import com.fensalor.server.Config;
import com.fensalor.util.NewDBM;
import com.fensalor.util.Utils;
import com.fensalor.web.http.VirtualHost;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes each new or modified session to the store when it is released and tracks expiry times in
 * memory. Those times survive restarts in sessionExpireTimeDB, where an entry's last modified time
 * holds the expiry.
 */
public class CacheSessionManager extends AbstractSessionManager {
	/**
	 * Maps session ids to their expiration times. It is filled when a
	 * session is released, cleared when a session is destroyed, and
	 * persisted to sessionExpireTimeDB on stop.
	 */
	private Map<String, Long> sessionExpireTimeRecorder = Utils
			.concurrentMap();

	/**
	 * The directory that holds the session expire time information
	 */
	private String directory = "store/http_sessions";
	private File dir = null;
	private NewDBM sessionExpireTimeDB;
	
	/**
	 * Placeholder content stored in sessionExpireTimeDB. Only the key and
	 * its last modified time (the expiration time) carry information.
	 */
	private static final byte[] fakeContent = { 0x7f };

	public CacheSessionManager(SessionService service, VirtualHost vhost) {
		super(service, vhost);
	}

	/**
	 * Starts CacheSessionManager and setup all related.
	 */
	@Override
	public void start() throws Exception {
		super.start();		
		this.dir=Config.getFile(directory);
		this.dir.mkdirs();
	
		// The result of mkdirs is ignored; this check decides whether the directory is usable.
		if (this.dir.exists() && this.dir.isDirectory()) {
			
			File sessionExpireTimeDBname=new File(dir,"SessionExpireTime.db");
			sessionExpireTimeDB= new NewDBM(sessionExpireTimeDBname,NewDBM.CREATE);

		} else
			throw new IOException("Unable to create directory " + this.dir);
		init();
	}

	/**
	 * When start CacheSessionManager, we recreated the sessionExpireTimeRecorder
	 * value based on sessionExpireTimeDB's sessionid/expiretime pair.
	 */
	private void init()  {		
		String sessionId = null;
		Long expireTime = Long.valueOf(0);
		Enumeration<String> keys;
		keys=sessionExpireTimeDB.stringKeys();
		while (keys.hasMoreElements()){
			try {
				sessionId = keys.nextElement();
				long expirationTime = sessionExpireTimeDB.getLastModifiedTime(sessionId);
				this.sessionExpireTimeRecorder.put(sessionId,expirationTime);
				// Each entry is deleted once loaded, so the file holds only what the next stop
				// writes. An entry whose read fails is left in the file.
				sessionExpireTimeDB.delete(sessionId);
			} catch (IOException e) {
				log.warning("Fail to read session's expiration time. SessionID is :"+sessionId, e);
			}
		}
	}

	/**
	 * Stops the CacheSessionManager and saves the session expired time to
	 * sessionExpireTimeDB.
	 */
	@Override
	public void stop() {
		// Sessions are already in the store from release, so only the expiry times are written
		// here.
		this.houseKeeper.shutdown();
		this.cachedSessions=null;
		this.cachedLRU=null;
		if(!this.sessionExpireTimeRecorder.isEmpty()){
			Set<Map.Entry<String, Long>> entrySet=sessionExpireTimeRecorder.entrySet();
			String sessionId = null;
			Long expiredTime=null;
			
			for(Map.Entry<String, Long> entry:entrySet){
				try {
					sessionId=entry.getKey();
					expiredTime=entry.getValue();
					// The entry is stored before its time is set; its one byte means nothing.
					sessionExpireTimeDB.store(sessionId, fakeContent,NewDBM.REPLACE);
					sessionExpireTimeDB.setLastModifiedTime(sessionId,expiredTime);
				} catch (IOException e) {
					log.warning("Fail to save session's expiration time. SessionID is :"+sessionId, e);
				}
			}
		}
		try {
			sessionExpireTimeDB.close();
		} catch (Exception e) {
			log.warning("Fail to close session expiration time database", e);
		}
	}

	/**
	 * Releases a session: moves it to the front of the LRU list, stores it
	 * if it is new or modified, and updates its expiration time.
	 */
	public void releaseSession(ServerSession s) {
		try {
			if (!s.isValid())
				return;

			s.accessSession();

			synchronized (this.cacheLock) {
				// Move the session to recent
				s.remove();
				this.cachedLRU.addFirst(s);
			}
			
			// Check session's newly
			if (s.isNew() || s.isModified()) {
				// Flags are cleared only after a successful store, so a failed store is retried on
				// the next release.
				if(this.storeSession(s)){
					s.setNew(false);
					s.setModified(false);				
				}
			}

			//update session expire time in sessionExpireTimeRecorder
			this.updateExpireTime(s);

		} finally {
			// Releases the read lock taken in getSession or createSession, even for an invalid
			// session.
			s.readLock().unlock();
		}
	}


	/**
	 * Destroys the session with the specified id and removes it from the
	 * cache, the expire time recorder and the store.
	 */
	@Override
	public void destroySession(Session session) {
		String id = session.getId();

		// Remove from the LRU cache
		synchronized (this.cacheLock) {
			ServerSession ss = this.cachedSessions.remove(id);
			if (ss != null)
				ss.remove();
		}
		
		// Remove from the expire recorder
		this.sessionExpireTimeRecorder.remove(id);

		// Remove from the store
		try {
			this.store.removeSessionData(id);
		} catch (SessionStoreException e) {
			reportError(e);
		}
	}	

	/**
	 * Invalidates the sessions whose expiration time has passed.
	 */
	@Override
	protected void doClean() {
		// Replaces the base clean: expiry comes only from the recorder, with no store scan, store
		// refresh or idle swapping. A session not cached is loaded from the store but not cached.
		ServerSession session = null;
		for (String sessionId : this.computeExpiredSessions()) {
			// Swap in expired sessions from store
				if (this.cachedSessions.containsKey(sessionId)) {
					session = this.cachedSessions.get(sessionId);
				} else {
					session = swapSessionIn(sessionId);
				}
				if (session != null && session.writeLock().tryLock()) {
					try {
						session.invalidate();
					} catch (Exception e) {
						log.warning("Exception from invalidating Session,ID "+sessionId);
						reportError(e);						
					} finally {
						session.writeLock().unlock();
					}
				}			
		}
	}

	private List<String> computeExpiredSessions(){
		long currentTime=System.currentTimeMillis();
		List<String> expiredSessionIds=Utils.newList();
		for(Map.Entry<String, Long> entry:this.sessionExpireTimeRecorder.entrySet()){
			// The comparison is strict, so an entry expiring at this very millisecond is kept.
			if(entry.getValue()<currentTime){
				expiredSessionIds.add(entry.getKey());
			}
		}
		return expiredSessionIds;
	}
	
	@Override
	protected void swapSessionOut(ServerSession session) {
		// Only drops the session from the cache; its store copy was written on release.
		synchronized (this.cacheLock) {
			this.cachedSessions.remove(session.getId());
			session.remove();
		}
	}

	/**
	 * Sessions are stored as they are released, so there is nothing to save.
	 */
	@Override
	protected void saveAllSessions(){
	}
	
	
	/**
	 * Stores a specified session and update the sessionExpireTimeRecorder.
	 * 
	 */
	
	private boolean storeSession(ServerSession s){
		boolean saveToStore=false;
		try {
			byte[] content=s.marshalSessionData();
			long maxInactiveInterval=s.getMaxInactiveInterval()*1000L;
			// The store and the recorder get the same value: last access plus the timeout in
			// milliseconds.
			long exiredTime = s.getLastAccessedTime() + maxInactiveInterval;
			this.store.storeSessionData(s.getId(),exiredTime, content);			
			this.sessionExpireTimeRecorder.put(s.getId(),exiredTime);
			saveToStore=true;
		} catch (SessionStoreException e) {
			reportError(e);
		} catch (IOException e) {
			reportError(e);
		}
		return saveToStore;
	}
	
	
	private void updateExpireTime(ServerSession s){
		if (s.getMaxInactiveInterval() < 0) {
			this.sessionExpireTimeRecorder.remove(s.getId());
			return;
		}
		long maxInactiveInterval=s.getMaxInactiveInterval()*1000L;
		long exiredTime = s.getLastAccessedTime() + maxInactiveInterval;
		this.sessionExpireTimeRecorder.put(s.getId(),exiredTime);
	}
}
