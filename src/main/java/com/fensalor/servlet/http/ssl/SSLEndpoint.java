package com.fensalor.servlet.http.ssl;

/**
 * SSL Endpoint for WebService.
 *
 * @see com.fensalor.web.http.ssl.SSLEndpoint
 * @Deprecated see {@link com.fensalor.web.http.ssl.SSLEndpoint}
 */
@Deprecated
public class SSLEndpoint extends com.fensalor.web.http.ssl.SSLEndpoint{}
