package com.fensalor.web.http.ajp13;

import com.fensalor.web.http.ajp.AJPResponse;

import java.io.IOException;

public final class AJP13Response extends AJPResponse {
	private boolean sentFinished = false;

	/**
	 * Create a new <code>AJP13Response</code> object.
	 * 
	 * @param http
	 *            the protocol controller
	 */
	AJP13Response(AJP13Protocol http) {
		super(http);
	}

	/**
	 * Close this response and, the first time it is closed, tell the protocol
	 * that the response is finished.
	 * 
	 * @exception java.io.IOException
	 *                if an I/O error occurs
	 */
	public void close() throws IOException {
		super.close();
		if (sentFinished == false) {
			sentFinished = true;
			assert (http instanceof AJP13Protocol);
			((AJP13Protocol) http).sendFinished();
		}
	}
}
