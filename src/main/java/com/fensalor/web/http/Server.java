/*
 * Declares server start, stop and status, connection hand-off, and access to its connection
 * manager and reader thread.
 */
package com.fensalor.web.http;

/**
 * Server.
 */

public interface Server {
	public void start() throws Exception;
	
	public void stop();
	
	public boolean isStarted();
    
    public void handleConnection(Connection con);

    public ConnectionManager getConnectionManager();

    public HttpReaderThread getHttpReaderThread();
}
