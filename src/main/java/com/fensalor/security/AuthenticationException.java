package com.fensalor.security;

/**
 * The AuthenticationException is thrown when a user can not be
 * authenticated.  It is sent back to the client by the authenticator,
 * so it stays serializable.
 *
 */
public class AuthenticationException extends Exception {

    /**
     * Constructs a new AuthenticationException object.
     */
    public AuthenticationException() {
        super();
    }

    /**
     * Constructs a new AuthenticationException object.
     *
     * @param reason the reason of the failure.
     */
    public AuthenticationException(String reason) {
        super(reason);
    }
}
