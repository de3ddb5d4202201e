/*
 * Adapts a memcached client to the session store interface, keeping each session's serialized
 * bytes under its id.
 */
package com.fensalor.web.session;

import java.util.List;

import net.rubyeye.xmemcached.MemcachedClient;

public final class CacheSessionStore implements SessionStore {
	
	private MemcachedClient memcachedClient;
	

	public CacheSessionStore(MemcachedClient memcachedClient) {
		super();
		this.memcachedClient = memcachedClient;
	}

	@Override
	public void close() throws SessionStoreException {
	}

	@Override
	public List<String> computeExpiredSessions() throws SessionStoreException {
		// invalidate should be called explicitly
		List<String> ids = null;
		return ids;
	}

	@Override
	public byte[] loadSessionData(String id) throws SessionStoreException {
		byte[] data = null;
		try {
			data = memcachedClient.get(id);
		} catch (Exception e) {
			throw new SessionStoreException("Loading session "
					+ e.getMessage(), e);
		}
		// A missing key yields null, which swapSessionIn treats as no stored session.
		return data;
	}

	@Override
	public void removeExpiredSessions() throws SessionStoreException {

	}

	@Override
	public void removeSessionData(String id) throws SessionStoreException {
		try {
			memcachedClient.delete(id);
		} catch (Exception e) {
			throw new SessionStoreException("Removing session "
					+ e.getMessage(), e);
		}
	}

	@Override
	public void storeSessionData(String id, long expireTime, byte[] data)
			throws SessionStoreException {
		try {
			// The expireTime argument is unused; expiry 0 asks memcached to keep the entry with no
			// time limit, so it goes only through removeSessionData or server eviction.
			memcachedClient.set(id, 0, data);
		} catch (Exception e) {
			throw new SessionStoreException("Storing session "
					+ e.getMessage(), e);
		}
	}

	@Override
	public void refresh() throws SessionStoreException {

	}

}
