/*
 * Stand-in for the handler factory of the outside "AuthCentral" single-sign-on service, which
 * can't be had here. It makes the stand-in AuthCentralHandler.
 */
package com.fensalor.security.sso;

public class AuthCentralFactory {
    private static final AuthCentralFactory instance = new AuthCentralFactory();

    public static AuthCentralFactory getInstance() {
        return instance;
    }

    public AuthCentralHandler newAuthCentralHandler() {
        return new AuthCentralHandler();
    }
}
