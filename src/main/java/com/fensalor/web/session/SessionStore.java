/*
 * Contract for a store of serialized session bytes keyed by session id, with expiry times and bulk
 * expiry cleanup; every operation may throw SessionStoreException.
 */
package com.fensalor.web.session;

import java.util.List;

public interface SessionStore {
	byte[] loadSessionData(String sessionId) throws SessionStoreException;
	
	void storeSessionData(String sessionID,long expireTimeMillis,byte[] data) throws SessionStoreException;
	
	void removeSessionData(String sessionID) throws SessionStoreException;
	
	List<String> computeExpiredSessions() throws SessionStoreException;
	
	void close() throws SessionStoreException;
	
	void removeExpiredSessions() throws SessionStoreException;

	void refresh() throws SessionStoreException;
	
	
}
