/*
 * An IOException that can also carry the logged parse messages as one string, which stays null
 * unless the two-argument constructor sets it.
 */
package com.fensalor.web.jsp.parser;

import java.io.IOException;

public class ParseException extends IOException {
	private String loggedMessage;

	public ParseException() {
		super();
	}

	public ParseException(String message) {
		super(message);
	}

	public ParseException(String message, String loggedMessage) {
		super(message);
		this.loggedMessage = loggedMessage;
	}

	public String getLoggedMessage() {
		return loggedMessage;
	}
}
