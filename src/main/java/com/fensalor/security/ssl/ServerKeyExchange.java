package com.fensalor.security.ssl;

import com.fensalor.util.Hex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handshake message type 12. Its layout depends on the key exchange of the suite, which the
 * message reader does not know, so the body is kept as it came.
 */
final
class ServerKeyExchange extends Handshake {

    byte[] body;

    ServerKeyExchange(final byte[] body) {
        this.body = body;
    }

    ServerKeyExchange(final InputStream inputStream) throws IOException {
        super(inputStream);
    }

    int getMessageType() {
        return Handshake.SERVER_KEY_EXCHANGE;
    }

    int getBodyLength() {
        return body.length;
    }

    void readBody(final InputStream inputStream, final int msglen) throws IOException {
        body = new byte[msglen];
        readFully(inputStream, body);
    }

    void writeBody(final OutputStream outputStream) throws IOException {
        outputStream.write(body);
    }

    public String toString() {
        return "server_key_exchange:\n  " + Hex.toHexString(body);
    }
}
