package com.fensalor.util;

/**
 * Base64 decoding; characters outside the alphabet (line breaks of PEM
 * bodies) are skipped.
 */
public class Base64 {

    private Base64() {
    }

    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }

    public static byte[] decodeBase64(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
