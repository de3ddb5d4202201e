package com.fensalor.security.ssl;

import com.fensalor.util.Hex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * An SSL session identifier, up to 32 bytes; on the wire behind a one-byte length.
 */
final class SessionId {
    private byte[] id;

    // The empty session id.
    SessionId() {
        id = new byte[0];
    }

    SessionId(byte[] id) {
        this.id = id.clone();
    }

    // A new random session id of 32 bytes.
    SessionId(SecureRandom random) {
        id = new byte[32];
        random.nextBytes(id);
    }

    SessionId(InputStream in) throws IOException {
        id = SSLMessage.readByteArray(in);
        if (id.length > 32) {
            throw new IOException("Invalid session id length: " + id.length);
        }
    }

    int length() {
        return id.length;
    }

    void write(OutputStream out) throws IOException {
        SSLMessage.writeByteArray(out, id);
    }

    byte[] getId() {
        return id.clone();
    }

    public boolean equals(Object o) {
        return o instanceof SessionId && Arrays.equals(id, ((SessionId)o).id);
    }

    public int hashCode() {
        return Arrays.hashCode(id);
    }

    public String toString() {
        return id.length == 0 ? "(empty)" : Hex.toHexString(id);
    }
}
