package com.fensalor.web.session;

import com.fensalor.web.http.VirtualHost;

/**
 * The standard session manager.
 */
public class DefaultSessionManager extends AbstractSessionManager {

    DefaultSessionManager(SessionService service, VirtualHost host) {
        super(service, host);
    }

    /**
     * Cache the specified session for later reuse.
     * @param session The session to be cached.
     */
    public void releaseSession(ServerSession session) {
        // The caller must hold the session's read lock. It is released in finally, even for an
        // invalid session or when caching fails.
        try {
            if (session.isValid()) {
                session.accessSession();
                // Remove and re-add under cacheLock moves the session to the head of the LRU list
                // as one step.
                synchronized (cacheLock) {
                    session.remove();
                    cachedLRU.addFirst(session);
                }
            }
        } finally {
            session.readLock().unlock();
        }
    }

}
