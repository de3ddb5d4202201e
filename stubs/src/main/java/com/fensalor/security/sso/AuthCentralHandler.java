/*
 * Stand-in for the request handler of the outside "AuthCentral" single-sign-on service, which
 * can't be had here. The real handler talks to the sign-on server; this one takes the user that
 * the request names in the header given by the system property
 * "com.fensalor.security.sso.userHeader" (default "AuthCentral-User"), as a front that had
 * already checked the user would pass it on.
 */
package com.fensalor.security.sso;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthCentralHandler {
    /** The user is signed on. */
    public static final int SUCCEED = 0;
    /** The request names no user. */
    public static final int FAILED = 1;

    private String userName;

    AuthCentralHandler() {
    }

    public int authenticate(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        String header = System.getProperty("com.fensalor.security.sso.userHeader",
                                           "AuthCentral-User");
        String name = request.getHeader(header);
        if (name == null || name.length() == 0)
            return FAILED;
        userName = name;
        return SUCCEED;
    }

    public String getUserName() {
        return userName;
    }
}
