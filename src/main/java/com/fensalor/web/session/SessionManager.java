package com.fensalor.web.session;

import com.fensalor.web.container.WebContainer;
import com.fensalor.web.http.VirtualHost;

import java.io.IOException;

public interface SessionManager {

	SessionService getSessionService();

	VirtualHost getVirtualHost();

	int getDefaultSessionTimeout();

	int getMaxSessionsInCache();

	int getInvalidateCheckInterval();

	int getSwapCheckInterval();

	boolean isDistributable();

	/**
	 * Return the number of sessions in the cache store.
	 */
	int getSessionsInCache();

	/**
	 * 验证SessionId是否合法。
	 */
	boolean isSessionIdValid(String id);

	/**
	 * if there is nobody that use this session release it.
	 */
	void releaseSession(ServerSession session);

	/**
	 * 获取最大的HttpSession的空闲时间
	 */
	int getPassivateSessionTime();

	/**
	 * Starts the manager.
	 */
	void start() throws Exception;

	/**
	 * Stops the manager.
	 */
	void stop();

	boolean isPersisteSession();

	/**
	 * Create a session.
	 */
	ServerSession createSession(String requestId);

	/**
	 * Get a session.
	 */
	ServerSession getSession(String id);

	void releaseHttpSession(WebContainer container);

	byte[] serializeSessionData(Session session) throws IOException;

	void deserializeSessionData(Session session, byte[] sessionData)
			throws IOException, ClassNotFoundException;

	void destroySession(Session session);
	
	SessionStore getSessionStore();
}
