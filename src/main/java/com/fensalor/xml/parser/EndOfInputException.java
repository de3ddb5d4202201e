package com.fensalor.xml.parser;

import java.io.IOException;

/**
 * Signals that the end of the input has been reached.
 */

class EndOfInputException extends IOException {		
	/**
	 * As an IOException, it passes through any method declared to throw IOException.
	 */
	public EndOfInputException() {}
	public EndOfInputException(String message) { super(message); }
}
