/*
 * One-byte record that signals a cipher change; a new message carries the value 1, while a parsed
 * one keeps whatever byte was read and writes it back.
 */
package com.fensalor.security.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ChangeCipherSpec extends SSLMessage {

    private int type = 1;

    ChangeCipherSpec() {
    }

    ChangeCipherSpec(InputStream in) throws IOException {
        type = read8bit(in);
    }

    int getContentType() {
        return CHANGE_CIPHER_SPEC;
    }

    int getContentLength() {
        return 1;
    }

    void writeContent(OutputStream out) throws IOException {
        write8bit(out,type);
    }

    public String toString() {
        return "change_cipher_spec";
    }
}
