/*
 * Declares what a connection offers: its socket, input processing for a selection key, an idle
 * check and abort.
 */
package com.fensalor.web.http;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SelectionKey;

public interface NIOConnection {
	public Socket getSocket();
	
	public boolean processInput(SelectionKey key, boolean async) throws IOException;

	public boolean isIdle();
	
	public void abort();
}
