package com.fensalor.security;

/**
 * The SecurityAdminException return by SecurityAdmin.
 *
 */
public class SecurityAdminException extends Exception {

    /**
     * Constructs a new SecurityAdminException object.
     */
    public SecurityAdminException() {
        // Used where no message is needed.
        super();
    }

    /**
     * Constructs a new SecurityAdminException object.
     *
     * @param message Exception message.
     */
    public SecurityAdminException(String message) {
        // checkPasswordComplexity puts the failed rule's text here.
        super(message);
    }
}
