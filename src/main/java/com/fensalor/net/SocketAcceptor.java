package com.fensalor.net;

import java.io.IOException;
import java.net.Socket;

/**
 * Receives the sockets that a BlockingListenerThread accepts.
 *
 */
public interface SocketAcceptor {

    void acceptSocket(Socket sock) throws IOException;
}
