package com.fensalor.transaction.ots;

/**
 * Thrown while a control is rebuilt from a log record whose transaction needs no recovery.
 */
public class NeedNotRecoverException extends RuntimeException {
	public NeedNotRecoverException() {
		super();
	}
}
