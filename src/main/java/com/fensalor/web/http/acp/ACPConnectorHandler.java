package com.fensalor.web.http.acp;

import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.MimeHeaders;

import java.io.IOException;

/**
 * Receives the packets that a back-end server sends back on an ACP connector while it serves
 * a forwarded request.
 */
public interface ACPConnectorHandler {
    /**
     * The back end asks for more of the request body.
     */
    void handleNeedData(ACPConnector conn) throws IOException;

    /**
     * The status and headers of the response.
     */
    void handleResponse(ACPConnector conn, MimeHeaders headers);

    /**
     * A part of the response body.
     */
    void handleData(ACPConnector conn, byte[] data, int off, int len) throws IOException;

    /**
     * The data of the session the request used.
     */
    void handleSessionData(ACPConnector conn, String sessionId, byte[] data, int off, int len)
        throws IOException;

    /**
     * The request being forwarded.
     */
    HttpProtocol getHttpProtocol();
}
