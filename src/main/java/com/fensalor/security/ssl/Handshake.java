/*
 * Base for handshake messages: each one is framed as a one-byte message type, a 24-bit body length
 * and the body, so the content length is the body length plus 4. Writing goes through
 * writeContent, which puts the header from getMessageType and getBodyLength ahead of writeBody.
 * Reading starts in read, which takes the type byte and dispatches to a subclass stream
 * constructor; that constructor reads the length and hands it to readBody.
 */
package com.fensalor.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLHandshakeException;

abstract
class Handshake extends SSLMessage {

    static final int HELLO_REQUEST          = 0x00;
    static final int CLIENT_HELLO           = 0x01;
    static final int SERVER_HELLO           = 0x02;
    static final int CERTIFICATE            = 0x0B;
    static final int SERVER_KEY_EXCHANGE    = 0x0C;
    static final int CERTIFICATE_REQUEST    = 0x0D;
    static final int SERVER_HELLO_DONE      = 0x0E;
    static final int CERTIFICATE_VERIFY     = 0x0F;
    static final int CLIENT_KEY_EXCHANGE    = 0x10;
    static final int FINISHED               = 0x14;

    Handshake() {
    }
    /**
     * Expects the type byte to be consumed already. readBody runs inside the superclass
     * constructor, before subclass field initializers, so a subclass field set in readBody must
     * have no initializer or it would be overwritten after this returns.
     */
    Handshake(final InputStream inputStream)
    throws IOException {
        super();
        final int msgLen = read24bit(inputStream);
        readBody(inputStream, msgLen);
    }

    int getContentType() {
        return HANDSHAKE;
    }

    int getContentLength() {
        return getBodyLength() + 4;
    }

    abstract int getMessageType();

    abstract int getBodyLength();

    void writeContent(final OutputStream outputStream) throws IOException {
        write8bit(outputStream, getMessageType());
        write24bit(outputStream, getBodyLength());
        writeBody(outputStream);
    }

    abstract void readBody(final InputStream inputStream, final int msglen) throws IOException;

    abstract void writeBody(final OutputStream outputStream) throws IOException;

    /**
     * Types missing from the switch, such as 0x03, raise SSLHandshakeException once the type byte
     * has been consumed.
     */
    static Handshake read(final InputStream inputStream) throws IOException {
        final int type = read8bit(inputStream);

        final Handshake handshake;
        switch(type) {
        case HELLO_REQUEST:
            handshake = new HelloRequest(inputStream);
            break;
        case CLIENT_HELLO:
            handshake = new ClientHello(inputStream);
            break;
        case SERVER_HELLO:
            handshake = new ServerHello(inputStream);
            break;
        case CERTIFICATE:
            handshake = new Certificate(inputStream);
            break;
        case SERVER_KEY_EXCHANGE:
            handshake = new ServerKeyExchange(inputStream);
            break;
        case CERTIFICATE_REQUEST:
            handshake = new CertificateRequest(inputStream);
            break;
        case SERVER_HELLO_DONE:
            handshake = new ServerHelloDone(inputStream);
            break;
        case CERTIFICATE_VERIFY:
            handshake = new CertificateVerify(inputStream);
            break;
        case CLIENT_KEY_EXCHANGE:
            handshake = new ClientKeyExchange(inputStream);
            break;
        case FINISHED:
            handshake = new Finished(inputStream);
            break;
        default:
            throw new SSLHandshakeException("Invalid handshake message type: " + type);
        }

        return handshake;
    }
}
