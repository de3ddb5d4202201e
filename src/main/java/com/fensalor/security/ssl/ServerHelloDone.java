/*
 * Ends the server's hello messages with an empty handshake body: the length is zero, reading and
 * writing the body do nothing, and only the message type and name set it apart.
 */
package com.fensalor.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final
class ServerHelloDone extends Handshake {

    ServerHelloDone() {
        super();
    }

    ServerHelloDone(final InputStream inputStream) throws IOException {
        super(inputStream);
    }

    int getMessageType() {
        return Handshake.SERVER_HELLO_DONE;
    }

    int getBodyLength() {
        return 0;
    }

    void readBody(final InputStream inputStream, final int msglen) throws IOException {
    }

    void writeBody(final OutputStream outputStream) throws IOException {
    }

    public String toString() {
        return "server_hello_done";
    }
}
