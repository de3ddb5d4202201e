/*
 * Handshake message that carries a signature, written as a 16-bit length followed by the signature
 * bytes; toString shows the signature in hex.
 */
package com.fensalor.security.ssl;

import com.fensalor.util.Hex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class CertificateVerify extends Handshake {
    byte [] signature;

    CertificateVerify(byte[] signature) {
        this.signature = signature;
    }

    CertificateVerify(InputStream in) throws IOException {
        super(in);
    }

    int getMessageType() {
        return Handshake.CERTIFICATE_VERIFY;
    }

    /**
     * Two bytes for the length prefix, e.g. a 128-byte signature gives a body of 130.
     */
    int getBodyLength() {
        return signature.length + 2;
    }

    void readBody(InputStream in,int length) throws IOException {
        signature = readByteArray16(in);
    }

    void writeBody(OutputStream out) throws IOException {
        writeByteArray16(out,signature);
    }

    public String toString() {
        return "certificate_verify:\n   Signature: "+Hex.toHexString(signature);
    }
}
