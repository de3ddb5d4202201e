package com.fensalor.servlet.http.ajp;

/**
 * AJP Endpoint for WebService.
 *
 * @see com.fensalor.web.http.ajp.AJPEndpoint
 * @Deprecated see {@link com.fensalor.web.http.ajp.AJPEndpoint}
 */
@Deprecated
public class AJPEndpoint extends com.fensalor.web.http.ajp.AJPEndpoint{}
