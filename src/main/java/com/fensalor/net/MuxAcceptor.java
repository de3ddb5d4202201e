package com.fensalor.net;

import java.io.IOException;
import java.net.Socket;

/**
 * A type that wishes to receive connections from the Muxer.
 *
 */
public interface MuxAcceptor {

    /**
     * acceptConnection receives the connection's already-read bytes as an InputBuffer.
     * handleConnection receives the socket itself.
     */
    boolean acceptConnection(InputBuffer preBuf) throws IOException;

    void handleConnection(Socket sock);
}
