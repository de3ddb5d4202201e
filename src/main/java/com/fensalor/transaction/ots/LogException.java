/*
 * Checked exception for transaction log failures, with an optional root cause.
 */
package com.fensalor.transaction.ots;

class LogException extends Exception {
	LogException(String message, Throwable root) {
		super(message, root);
	}

	LogException(String message) {
		super(message);
	}
}
