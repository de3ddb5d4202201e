/*
 * Stand-in for the credential of the outside "AuthCentral" single-sign-on service, which can't be
 * had here. It only marks a logon as vouched for by the sign-on service; the user name travels
 * beside it. It sits in a security context kept in the HTTP session, so it is serializable.
 */
package com.fensalor.security.sso;

import java.io.Serializable;

public class SSOCredential implements Serializable {
    public SSOCredential() {
    }
}
