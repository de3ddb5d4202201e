package com.fensalor.web.http.tcp;

import com.fensalor.web.http.HttpProtocol;

/**
 * An HTTP request read from a TCP connection; its addresses are those of the socket.
 */
public abstract class TCPProtocol extends HttpProtocol {
    protected TCPProtocol(TCPConnection connection) {
        super(connection);
    }
}
