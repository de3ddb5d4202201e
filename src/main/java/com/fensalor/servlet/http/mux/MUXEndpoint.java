package com.fensalor.servlet.http.mux;

/**
 * MUX Endpoint for WebService.
 *
 * @see com.fensalor.web.http.mux.MUXEndpoint
 * @Deprecated see {@link com.fensalor.web.http.mux.MUXEndpoint}
 */
@Deprecated
public class MUXEndpoint extends com.fensalor.web.http.mux.MUXEndpoint {}
