package com.fensalor.servlet.http.session;

/*
 * Database based session store implementation.
 *
 * @see com.fensalor.web.session.DBSessionStoreService
 * @Deprecated see {@link com.fensalor.web.session.DBSessionStoreService}
 */
@Deprecated
public class DBSessionStoreService extends com.fensalor.web.session.DBSessionStoreService{}
