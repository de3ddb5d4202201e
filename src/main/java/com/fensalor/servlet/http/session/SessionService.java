package com.fensalor.servlet.http.session;

/*
 *  Session Service under its former package name.
 * @see com.fensalor.web.session.SessionService
 * @Deprecated see {@link com.fensalor.web.session.SessionService}
 */
@Deprecated
public class SessionService extends com.fensalor.web.session.SessionService{}
