/*
 * Authentication failure that signals an expired credential.
 */
package com.fensalor.security;

public class CredentialExpiredException
    extends AuthenticationException
{
    public CredentialExpiredException()
    {
    }

    public CredentialExpiredException(String reason)
    {
        super(reason);
    }
}
