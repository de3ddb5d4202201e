/*
 * Checked exception wrapping a cause with a systemFailure flag. Both single-purpose constructors
 * set the flag true, so only the (Throwable, boolean) constructor can clear it.
 */
package com.fensalor.ejb.container;

public class PreInvokeException extends Exception {

    private boolean systemFailure;

    PreInvokeException(String message, Throwable cause) {
        super(message, cause);
        systemFailure = true;
    }

    PreInvokeException(Throwable cause) {
        super(cause);
        systemFailure = true;
    }

    PreInvokeException(Throwable cause, boolean systemFailure) {
        super(cause);
        this.systemFailure = systemFailure;
    }

	public Throwable getNested() {
        return getCause();
    }

    public boolean isSystemFailure() {
        return systemFailure;
    }
}
