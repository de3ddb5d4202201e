/*
 * Wraps an already built record body of any content type, reporting its length and writing it
 * unchanged, for messages that have no dedicated class.
 */
package com.fensalor.security.ssl;

import java.io.IOException;
import java.io.OutputStream;

final
class GenericSSLMessage extends SSLMessage {

    int type;

    byte[] content;

    GenericSSLMessage(final int type, final byte[] content) {
        this.type = type;
        this.content = content;
    }

    int getContentType() {
        return type;
    }

    int getContentLength() {
        return content.length;
    }

    byte[] getContent() throws IOException {
        return content;
    }

    void writeContent(final OutputStream outputStream) throws IOException {
        outputStream.write(content);
    }
}
