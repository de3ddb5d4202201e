package com.fensalor.web.http;

import java.io.IOException;

/**
 * A hook registered on the web service that sees every request before and after the server
 * processes it.
 */
public interface IHttpConnectionIntercepter {
    /**
     * Called before the request goes to the server. Returning false ends the request here: the
     * intercepter has answered it.
     */
    boolean beforeRequest(HttpProtocol http) throws IOException;

    /**
     * Called after the request has been processed, also when it failed.
     */
    void afterRequest(HttpProtocol http);
}
