/*
 * Exception subtype of AuthenticationException for a failed authentication, with or without a
 * reason.
 */
package com.fensalor.security;

public class FailedAuthenticationException
    extends AuthenticationException
{
    public FailedAuthenticationException()
    {
    }

    /**
     * Hands the reason to the AuthenticationException constructor unchanged.
     */
    public FailedAuthenticationException(String reason)
    {
        super(reason);
    }
}
