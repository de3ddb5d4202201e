/*
 * Authentication failure that signals a disabled account.
 */
package com.fensalor.security;

public class AccountDisabledException
    extends AuthenticationException
{
    public AccountDisabledException()
    {
    }

    public AccountDisabledException(String reason)
    {
        super(reason);
    }
}
