/*
 * Wraps an authentication failure with the number of retries left, storing the failure in its own
 * field.
 */
package com.fensalor.security;

public class ContinueAuthenticationException extends AuthenticationException
{
    public ContinueAuthenticationException(AuthenticationException e, int retriesLeft)
    {
        this.cause = e;
        this.retriesLeft = retriesLeft;
    }

    public AuthenticationException getCausedByException() {
        return cause;
    }

    public int getRetriesLeft() {
        return retriesLeft;
    }

    private AuthenticationException cause;
    private int retriesLeft;
}
