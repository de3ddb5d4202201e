/*
 * Handshake message that carries an X.509 certificate chain. For sending, the chain is encoded at
 * construction into a list of DER certificates, each with a 24-bit length prefix. For reading,
 * readBody takes that list under a 24-bit outer length and decodes it back into certificates.
 */
package com.fensalor.security.ssl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Vector;

final class Certificate extends Handshake {

    X509Certificate[] certChain;
    byte[]            encoded;

    Certificate(X509Certificate[] certChain) throws IOException {
        this.certChain = certChain;
        this.encoded   = encodeCertChain(certChain);
    }

    Certificate(InputStream in) throws IOException {
        super(in);
    }

    int getMessageType() {
        return Handshake.CERTIFICATE;
    }

    /**
     * Three bytes for the outer 24-bit length, e.g. certificates of 500 and 700 bytes encode to
     * 503 + 703 = 1206 bytes, giving a body of 1209.
     */
    int getBodyLength() {
        return encoded.length + 3;
    }

    void readBody(InputStream in,int length) throws IOException {
        encoded   = readByteArray24(in);
        certChain = decodeCertChain(encoded);
    }

    void writeBody(OutputStream out) throws IOException {
        writeByteArray24(out,encoded);
    }

    // Each certificate is prefixed by a 24-bit big-endian length.
    private X509Certificate[] decodeCertChain(byte[] buffer) throws IOException {
      try {
        CertificateFactory   factory = CertificateFactory.getInstance("X509");
        Vector               list    = new Vector();
        X509Certificate      cert;
        ByteArrayInputStream in;
        // Advances n+3 bytes per entry, so a 500-byte certificate at offset 0 moves the next
        // length read to offset 503.
        for (int i = 0,n; i < buffer.length-3; i += n+3) {
          n = ((buffer[i] & 0xff) << 16) + ((buffer[i+1] & 0xff) << 8) + (buffer[i+2] & 0xff);
          // A length that runs past the buffer end means the list is truncated, and it is reported
          // as EOFException.
          if (i+3+n > buffer.length) {
            throw new EOFException();
          }
          in = new ByteArrayInputStream(buffer,i+3,n);
          cert = (X509Certificate)factory.generateCertificate(in);
          list.addElement(cert);
        }
        X509Certificate[] cArray = new X509Certificate[list.size()];
        list.toArray(cArray);
        return cArray;
      }
      catch (CertificateException e) {
        // Parse errors are rethrown as IOException so callers handle every read failure the same
        // way.
        throw new IOException(e.toString());
      }
    }

    private byte[] encodeCertChain(X509Certificate[] certs) throws IOException {
      ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
      try {
        for (int i = 0; i < certs.length; i++) {
          X509Certificate cert = certs[i];
          writeByteArray24(byteOut,cert.getEncoded());
        }
      }
      catch (CertificateException e) {
        throw new IOException(e.toString());
      }
      return byteOut.toByteArray();
    }

    public String toString() {
        return "certificate:\n"+certChain[0].toString();
    }
}
