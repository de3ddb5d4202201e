/*
 * Builds or parses the handshake message a server sends to fix the protocol version, its 32-byte
 * random, the session id, the chosen cipher suite and the compression method. The building
 * constructor fills these fields directly. The stream constructor sets none itself; they are
 * filled by readBody. readBody reads the fields in exactly the order writeBody writes them, and
 * getBodyLength must add up the same fields for the framing to match. toString names the suite
 * through CipherSpec when it knows it.
 */
package com.fensalor.security.ssl;

import com.fensalor.util.Hex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

final
class ServerHello extends Handshake {

    short version;

    byte[] random;

    SessionId sessionId;

    short cipherSuite;

    byte compressionMethod;

    ServerHello(final short version, final SessionId sessionId, final short cipherSuite
                , final SecureRandom secureRandom) {
        this.version = version;
        this.random = new byte[32];
        // All 32 bytes are filled at random first; only the first four are then replaced by the
        // time.
        secureRandom.nextBytes(random);

        //set the GMT time in random[0..3]
        final int sec = (int)(System.currentTimeMillis() / 1000);
        // The current time in whole seconds, truncated to int, stored big-endian: for sec
        // 0x12345678 the bytes are 12 34 56 78.
        random[0] = (byte)((sec >> 24) & 0xFF);
        random[1] = (byte)((sec >> 16) & 0xFF);
        random[2] = (byte)((sec >>  8) & 0xFF);
        random[3] = (byte)((sec >>  0) & 0xFF);

        this.sessionId = sessionId;
        this.cipherSuite = cipherSuite;
        this.compressionMethod = 0;     // only NULL
    }

    ServerHello(final InputStream inputStream) throws IOException {
        super(inputStream);
    }

    int getMessageType() {
        return Handshake.SERVER_HELLO;
    }

    int getBodyLength() {
        // With a 32-byte session id this is 2 + 32 + 1 + 32 + 2 + 1 = 70; with an empty one it is
        // 38.
        return
            2 +                                     // version
            32 +                                    // random
            1 + sessionId.length() +                // sessionId
            2 +                                     // cipherSuite
            1;                                      // compressionMethod
    }

    // Extensions after the compression method are not read.
    void readBody(final InputStream inputStream, final int msglen) throws IOException {
        version = (short)read16bit(inputStream);
        random = new byte[32];
        readFully(inputStream, random);
        // SessionId reads a one-byte length and that many bytes, and throws IOException if the
        // length is over 32.
        sessionId = new SessionId(inputStream);
        cipherSuite = (short)read16bit(inputStream);
        compressionMethod = (byte)read8bit(inputStream);
    }

    void writeBody(final OutputStream outputStream) throws IOException {
        write16bit(outputStream, version);
        outputStream.write(random);
        sessionId.write(outputStream);
        write16bit(outputStream, cipherSuite);
        write8bit(outputStream, compressionMethod);
    }

    public String toString() {
        final StringBuffer stringBuffer = new StringBuffer("server_hello:");
        stringBuffer.append("\n  Version: ").append(Hex.shortToHexString(version));
        stringBuffer.append("\n  Random: ").append(Hex.toHexString(random));
        stringBuffer.append("\n  Session ID: ").append(sessionId.toString());
        // A null spec means the suite number is unknown, so it is printed in hex instead.
        final CipherSpec spec = CipherSpec.getInstance((int)cipherSuite);
        stringBuffer.append("\n  Cipher Suite: ")
            .append(spec != null ? spec.toString() : Hex.intToHexString(cipherSuite));
        stringBuffer.append("\n  Compression Method: ").append(compressionMethod);
        return stringBuffer.toString();
    }
}
