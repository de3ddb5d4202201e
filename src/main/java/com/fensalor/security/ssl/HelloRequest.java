/*
 * Models the hello request handshake message, which has an empty body, so it goes on the wire as
 * just the four header bytes: type 0x00 and a zero length. Reading consumes no body bytes.
 */
package com.fensalor.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final
class HelloRequest extends Handshake {

    HelloRequest() {
        super();
    }
    HelloRequest(final InputStream inputStream) throws IOException {
        super(inputStream);
    }

    int getMessageType() {
        return Handshake.HELLO_REQUEST;
    }

    int getBodyLength() {
        return 0;
    }

    void readBody(final InputStream inputStream, final int msglen) throws IOException {
    }

    void writeBody(final OutputStream outputStream) throws IOException {
    }

    public String toString() {
        return "hello_request";
    }
}
