package com.fensalor.web.http.tcp;

import com.fensalor.server.VMOptions;
import com.fensalor.util.FileUtil;
import com.fensalor.web.http.HttpParserException;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.resources.Resources;

/**
 * An HTTP request read from a TCP connection; its addresses are those of the socket.
 */
public abstract class TCPProtocol extends HttpProtocol {
    protected TCPProtocol(TCPConnection connection) {
        super(connection);
    }

    /**
     * Sets the server name, port and scheme from an absolute request URI or else from the Host
     * header. HTTP/1.1 requires the Host header.
     */
    protected void parseHostHeader() throws HttpParserException {
        if (requestURI != null && FileUtil.isAbsoluteURI(requestURI)) {
            parseAbsoluteURI();
            if (!VMOptions.redirectProxy())
                return;
        }
        String value = requestHeaders.getHeader("Host");
        if (value == null) {
            if (version >= HTTP_1_1) {
                throw new HttpParserException(this, Resources._T("ERR_NO_HOST_HEADER"));
            }
            return;
        }
        if (VMOptions.redirectProxy()) {
            String fwd = requestHeaders.getHeader("X-Forwarded-Host");
            if (fwd != null) {
                int idx = fwd.indexOf(',');
                value = idx != -1 ? fwd.substring(0, idx).trim() : fwd.trim();
            }
        }
        if (value.length() == 0) {
            return;
        }
        if (VMOptions.fixScheme()) {
            scheme = "https";
        }
        setServerFromHost(value);
    }

}
