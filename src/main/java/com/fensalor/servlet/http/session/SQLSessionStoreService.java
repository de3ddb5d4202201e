package com.fensalor.servlet.http.session;

/**
 * SQL based session store implementation.
 * 
 * @see com.fensalor.web.session.SQLSessionStoreService
 * @Deprecated see {@link com.fensalor.web.session.SQLSessionStoreService}
 */
@Deprecated
public class SQLSessionStoreService extends com.fensalor.web.session.SQLSessionStoreService{}
