package com.fensalor.servlet.http.session;

/**
 * File based session store implementation.
 *
 * @see com.fensalor.web.session.FileSessionStoreService
 * @Deprecated see {@link com.fensalor.web.session.FileSessionStoreService}
 */
@Deprecated
public class FileSessionStoreService extends com.fensalor.web.session.FileSessionStoreService{}
