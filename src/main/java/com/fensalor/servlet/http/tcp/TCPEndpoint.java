package com.fensalor.servlet.http.tcp;

/**
 * TCP Endpoint for WebService.
 *
 * @see com.fensalor.web.http.tcp.TCPEndpoint
 * @Deprecated see {@link com.fensalor.web.http.tcp.TCPEndpoint}
 */
@Deprecated
public class TCPEndpoint extends com.fensalor.web.http.tcp.TCPEndpoint{}
