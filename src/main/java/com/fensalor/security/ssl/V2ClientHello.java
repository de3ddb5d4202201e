package com.fensalor.security.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A ClientHello in the SSL 2.0 record format, which clients send to reach servers of any
 * version. Only its conversion to an SSL 3.0 ClientHello is used.
 */
final class V2ClientHello extends SSLMessage {
    // The record body: msg_type, version, the three lengths, cipher specs, session id, challenge.
    byte[] body;
    short version;
    int[] cipherSpecs;
    byte[] sessionId;
    byte[] challenge;

    V2ClientHello(byte[] body) throws IOException {
        this.body = body;
        ByteArrayInputStream in = new ByteArrayInputStream(body);
        int type = read8bit(in);
        if (type != 1) {
            throw new IOException("Unsupported SSL v2 message type: " + type);
        }
        version = (short)read16bit(in);
        int specLength = read16bit(in);
        int idLength = read16bit(in);
        int challengeLength = read16bit(in);
        if (specLength % 3 != 0 || challengeLength < 16 || challengeLength > 32) {
            throw new IOException("Invalid SSL v2 ClientHello");
        }
        cipherSpecs = new int[specLength / 3];
        for (int i = 0; i < cipherSpecs.length; i++) {
            cipherSpecs[i] = read24bit(in);
        }
        sessionId = new byte[idLength];
        readFully(in, sessionId);
        challenge = new byte[challengeLength];
        readFully(in, challenge);
    }

    int getContentType() {
        return HANDSHAKE;
    }

    int getContentLength() {
        return body.length;
    }

    void writeContent(OutputStream out) throws IOException {
        out.write(body);
    }

    /**
     * The same hello as an SSL 3.0 ClientHello: the v3 suites of the cipher specs (those whose
     * first byte is 0) and the challenge, right-aligned in 32 bytes, as client random.
     */
    ClientHello toV3() {
        Vector suites = new Vector();
        for (int i = 0; i < cipherSpecs.length; i++) {
            if ((cipherSpecs[i] >> 16) == 0) {
                suites.addElement(new Short((short)cipherSpecs[i]));
            }
        }
        short[] cipherSuites = new short[suites.size()];
        for (int i = 0; i < cipherSuites.length; i++) {
            cipherSuites[i] = ((Short)suites.elementAt(i)).shortValue();
        }
        byte[] random = new byte[32];
        System.arraycopy(challenge, 0, random, 32 - challenge.length, challenge.length);
        SessionId id = sessionId.length <= 32 ? new SessionId(sessionId) : new SessionId();
        return new ClientHello(version, cipherSuites, id, random);
    }

    public String toString() {
        return "v2_client_hello";
    }
}
