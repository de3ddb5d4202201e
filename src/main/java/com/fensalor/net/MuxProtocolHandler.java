package com.fensalor.net;

import java.io.IOException;
import java.net.Socket;

/**
 * A protocol handler for handling MUX protocol.
 *
 */
public interface MuxProtocolHandler {

    /**
     * Handles one connection together with its type string. IOException signals failure.
     */
    void handleConnection(String type, Socket sock) throws IOException;
}
