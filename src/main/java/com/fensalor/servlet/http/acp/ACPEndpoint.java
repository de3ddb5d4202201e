package com.fensalor.servlet.http.acp;

/**
 * ACP Endpoint for WebService.
 *
 * @see com.fensalor.web.http.acp.ACPEndpoint
 * @Deprecated see {@link com.fensalor.web.http.acp.ACPEndpoint}
 */
@Deprecated
public class ACPEndpoint extends com.fensalor.web.http.acp.ACPEndpoint{}
