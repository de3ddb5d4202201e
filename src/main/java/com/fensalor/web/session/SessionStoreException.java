/*
 * Checked exception for session store operations; each constructor passes its message and cause
 * straight to Exception.
 */
package com.fensalor.web.session;

public class SessionStoreException extends Exception {

	public SessionStoreException() {
		super();
	}

	public SessionStoreException(String message) {
		super(message);
	}

	public SessionStoreException(String message, Throwable cause) {
		super(message, cause);
	}

	public SessionStoreException(Throwable cause) {
		super(cause);
	}

}
