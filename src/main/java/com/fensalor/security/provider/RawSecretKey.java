package com.fensalor.security.provider;

import javax.crypto.SecretKey;

/**
 * A secret key of any algorithm, held as its raw bytes.
 */
public class RawSecretKey implements SecretKey {
    private String algorithm;
    private byte[] key;

    public RawSecretKey(String algorithm, byte[] key) {
	this.algorithm = algorithm;
	this.key = key.clone();
    }

    public String getAlgorithm() {
	return algorithm;
    }

    public String getFormat() {
	return "RAW";
    }

    public byte[] getEncoded() {
	return key.clone();
    }
}
