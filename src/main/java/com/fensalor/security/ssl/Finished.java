/*
 * Models the finished handshake message, whose body is just the hash bytes. The body has no inner
 * length field, so its size is taken from the 24-bit handshake header when reading and from the
 * array length when writing.
 */
package com.fensalor.security.ssl;

import com.fensalor.util.Hex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final
class Finished extends Handshake {

    byte[] hashes;

    Finished(final byte[] hashes) throws IOException {
        this.hashes = hashes;
    }
        Finished(final InputStream inputStream) throws IOException {
        super(inputStream);
    }

    int getMessageType() {
        return Handshake.FINISHED;
    }

    int getBodyLength() {
        return hashes.length;
    }

    /**
     * All msglen bytes become the hash, whatever that length is.
     */
    void readBody(final InputStream inputStream, final int msglen) throws IOException {
        hashes = new byte[msglen];
        readFully(inputStream, hashes);
    }

    void writeBody(final OutputStream outputStream) throws IOException {
        outputStream.write(hashes);
    }

    public String toString() {
        final StringBuffer stringBuffer = new StringBuffer("finished: ");
        stringBuffer.append("\n  Hashes: ").append(Hex.toHexString(hashes));
        return stringBuffer.toString();
    }
}
