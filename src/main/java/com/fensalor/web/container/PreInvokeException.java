/*
 * Checked exception with an optional message and no cause constructor.
 */
package com.fensalor.web.container;

class PreInvokeException extends Exception {

	PreInvokeException() {
	}

	PreInvokeException(String s) {
		super(s);
	}
}
