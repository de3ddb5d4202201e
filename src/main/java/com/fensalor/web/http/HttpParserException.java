/*
 * Reports a malformed HTTP request as an IOException, carrying the protocol object being parsed
 * and the status to answer with.
 */
package com.fensalor.web.http;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/*
 * The class represents an HTTP Parsing Error.
 */
public class HttpParserException extends IOException {

    public HttpProtocol request = null;

    /**
     * Stays 400 unless the three-argument constructor sets it; request stays null for constructors
     * that take no protocol.
     */
    public int status = HttpServletResponse.SC_BAD_REQUEST; // BAD REQUEST

    public HttpParserException() {
        super();
    }

    public HttpParserException(String msg) {
        super(msg);
    }

    public HttpParserException(HttpProtocol request) {
        super();
        this.request = request;
    }

    public HttpParserException(HttpProtocol request, String msg) {
        super(msg);
        this.request = request;
    }

    public HttpParserException(HttpProtocol request, int status, String msg) {
        super(msg);
        this.request = request;
        this.status = status;
    }
}
