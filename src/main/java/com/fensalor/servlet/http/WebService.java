package com.fensalor.servlet.http;

/** 
 * WebService under its former package name.
 * @see com.fensalor.web.WebService
 * @Deprecated see {@link com.fensalor.web.WebService}
 */
@Deprecated
public class WebService extends com.fensalor.web.WebService{}
