/*
 * Models the client key exchange handshake message as an opaque byte array with no length prefix
 * of its own. Its size comes only from the 24-bit handshake header, so readBody takes all msglen
 * bytes and writeBody emits the array unchanged.
 */
package com.fensalor.security.ssl;

import com.fensalor.util.Hex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final
class ClientKeyExchange extends Handshake {


    byte[] exchangeKeys;

    ClientKeyExchange(final byte[] exchangeKeys) {
        this.exchangeKeys = exchangeKeys;
    }

    ClientKeyExchange(final InputStream inputStream) throws IOException {
        super(inputStream);
    }


    int getMessageType() {
        return Handshake.CLIENT_KEY_EXCHANGE;
    }

    int getBodyLength() {
        return exchangeKeys.length;
    }

    /**
     * msglen comes from the header read in the Handshake stream constructor, and readFully fills
     * the whole array.
     */
    void readBody(final InputStream inputStream, final int msglen) throws IOException {
        exchangeKeys = new byte[msglen];
        readFully(inputStream, exchangeKeys);
    }
    void writeBody(final OutputStream outputStream) throws IOException {
        outputStream.write(exchangeKeys);
    }

    public String toString() {
        final StringBuffer stringBuffer = new StringBuffer("client_key_exchange:");
        stringBuffer.append("\n exhange keys: ");
        stringBuffer.append(Hex.toHexString(exchangeKeys));
        return stringBuffer.toString();
    }
}
