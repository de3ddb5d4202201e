/*
 * Authentication failure that signals the user is already authenticated.
 */
package com.fensalor.security;

public class AlreadyAuthenticatedException
    extends AuthenticationException
{
    public AlreadyAuthenticatedException()
    {
    }

    public AlreadyAuthenticatedException(String reason)
    {
        super(reason);
    }
}
