package com.fensalor.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * The SecurityContext represents a security context.
 * <P>
 * A security context may belong to the logon process or to a thread.
 * A security context is at least associated with access token,
 * and may also contain the credential used to obtain it.
 * <p>
 * When in impersonation implicit, the credential field is null.
 *
 */
public final class SecurityContext implements Serializable {

    /**
     * getUserPrincipal casts this to AccessToken. A null token, which impersonate accepts, makes
     * that call fail.
     */
    private Object accessToken;

    /**
     * 认证凭证. 用于获得<tt>AccessToken</tt>.
     * 可为PasswordCredential, PasswordCredential2, GSSCredential, SSOCredential或CertPath.
     */
    private Object credential;

    /**
     * Set only through setImpersonation. revertToSelf refuses to pop a context that is not marked.
     */
    private boolean impersonation;


    SecurityContext(Object accessToken, Object credential) {
        this.accessToken = accessToken;
        this.credential = credential;
    }

    /**
     * Returns the access token.
     */
    public Object getAccessToken() {
        return accessToken;
    }

    /**
     * Returns the current user.
     *
     * @return the <tt>Principal</tt> object to represent the current user
     *        in the security context.
     */
    public Principal getUserPrincipal() {
        return ((AccessToken) accessToken).getPrincipal();
    }

    /**
     * Returns the credential object. 
     */
    public Object getCredential() {
        return credential;
    }

    boolean isImpersonation() {
        return impersonation;
    }

    void setImpersonation() {
        impersonation = true;
    }
}
