package com.fensalor.web.session;

import com.fensalor.web.http.VirtualHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * {@link ClusterSessionManager} is the session manager for web container that
 * distributes it's sessions to a group of servers automatically.
 */
public class ClusterSessionManager extends AbstractSessionManager {

	/**
	 * Create the session manager for the given <code>virtualHost</code>
	 * and <code>sessionService</code>.
	 * 
	 * @param sessionService The session service to manage sesssions
	 * @param virtualHost The virtual host in which session manager works for.
	 */
	public ClusterSessionManager(SessionService sessionService, VirtualHost virtualHost) {
		super(sessionService, virtualHost);
	}
	
    /**
     * Get the sessions to the buffer for replication.
     * @return the data buffer containing the session id and 
     * serialized session data objects
     */
    byte[] getState() {
        // Holding cacheLock keeps the LRU list from changing between the size written here and the
        // walk below, so the count matches the records.
        synchronized (cacheLock) {
            try {
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bao);
                // Stream layout: an int count, then for each session a UTF id, an int length and
                // that many bytes. A length of -1 means no data.
                dos.writeInt(cachedLRU.size());

                ServerSession session = cachedLRU.first();
                while (session != null) {
                    byte[] data = null;
					// marshal a backup-marked clone, leaving the cached session untouched
					ServerSession s = null;
					try {
						// A clone marked as backup is what gets marshalled, so the live cached
						// session is not changed.
						s = (ServerSession) session.clone();
						s.markBackup(true);
                        
						data = s.marshalSessionData();
					} catch (Exception cnse) {
						reportError(cnse);
					}
					dos.writeUTF(session.getId());
					if (data == null) {
					    dos.writeInt(-1);
					} else {
                        dos.writeInt(data.length);
                        dos.write(data);
                    }

                    session = (ServerSession) session.next();
                }
                // Returns null if writing fails. A failure marshalling a single session only
                // writes -1 for it.
                return bao.toByteArray();
            } catch (Exception ex) {
                reportError(ex);
            }
            return null;
        }
    }

    /**
     * Set the sessions from the buffer for replication.
     * @param data the data buffer containing the session id and 
     * serialized session data objects
     */
    void setState(byte[] data) {
        // Null or empty state is ignored, and nothing is changed.
        if (data == null || data.length == 0) {
            return;
        }

        try {
            ByteArrayInputStream bai = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bai);
            int n = dis.readInt();
            while (--n >= 0) {
                String key = dis.readUTF();
				byte[] sessionData = null;
				int len = dis.readInt();
				// A length of -1 marks a session that could not be marshalled. Its id is read and
				// it is skipped.
				if (len >= 0) {
					sessionData = new byte[len];
					dis.readFully(sessionData);
				}
				if (sessionData != null)
					addDistributedSession(key, sessionData);
            }

        } catch (Exception e) {
            // A broken stream stops reading. Records already read stay added.
            reportError(e);
        }
    }

    /**
     * Save the session into local cache to be distributed.
     * @param sessionId The session id
     * @param sessionData The session data saved in the cache server
     */
    void addDistributedSession(String sessionId, byte[] sessionData) {
        synchronized(cacheLock) {
            ServerSession session = cachedSessions.get(sessionId);
            // An already cached session only gets its data replaced. Its flags and LRU position
            // are kept.
            if (session != null) {
                session.setSessionData(sessionData);
            } else {
                session = new ServerSession(sessionId, this);
                session.markBackup(true); //this session is updated from distrubuted cache
                session.setNew(false);
                session.setNeedSyn(false);//this session has already in the distrubuted cache
                session.setSessionData(sessionData);
                cachedSessions.put(sessionId, session);
                // New backup sessions go to the tail of the LRU list, the end opposite to where
                // releaseSession puts recently used ones.
                cachedLRU.addLast(session);
            }
        }
        // check if we need to swap
        if (getSessionsInCache() > getMaxSessionsInCache())
            swapNow();
    }
    
 
    /**
     * Destroy a local session, so to maintain the sessions between
     * old and new primaries consistent.
     * @param sessionId The session id
     */
    void destroyLocalSession(String sessionId)
    {
        ServerSession session=null;
        synchronized(cacheLock)
        {
            session=cachedSessions.remove(sessionId);
            if (session!=null)
                session.remove();
        }
        
        // The store copy is removed when the session was not cached or had been swapped out, since
        // its data then lives in the store.
        if (session==null||session.isSwapped())
        {
            try {
                store.removeSessionData(sessionId);
            } catch (SessionStoreException e) {
                reportError(e);
            }
        }
    }

	/**
	 * After processing request, distribute changed session,
	 * or update session access timestamp in distributed cache.
	 */
	public void releaseSession(ServerSession session) {
		// The caller must hold the session's read lock. It is released here on every path.
		try {
			if (session.isValid()) {
				// update the lastUpdatedTime so that other nodes keep alive
				// this session 
				session.accessSession(); 
				
				// change session is accessed recently
				synchronized (cacheLock) {
				    // Moves the session to the head of the LRU list as the most recently used.
				    session.remove();
		            cachedLRU.addFirst(session);
				}
				// distrubute session when session has been created, modified or touched
				if (session.isNew() || session.isModified()
						|| session.isNeedSyn()) {
					getSessionService().distributeSession(this, session);
				}
				else {
					// update access timestamp
					getSessionService().updateDistributedSession(this,
							session.getId());
				}
			}
		} finally {
			session.readLock().unlock();
		}
	}

	/**
	 * Destroy the specified active session from the local cache and
	 * distributed cache.
	 * 
	 * @param session The session to destroy.
	 */
	public void destroySession(Session session) {
		// Local destruction comes first, then the distributed copy is removed by id.
		super.destroySession(session);
		String id = session.getId();
		getSessionService().removeDistributedSession(this, id);
	}
	
}
