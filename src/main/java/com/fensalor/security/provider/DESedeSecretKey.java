/*
 * Holds a DESede key as exactly 24 bytes and hands out copies of it. 16-byte input is expanded so
 * the third 8-byte subkey repeats the first.
 */
package com.fensalor.security.provider;

import java.security.InvalidParameterException;

import javax.crypto.SecretKey;

public class DESedeSecretKey implements SecretKey {

   private byte[] key;

    protected DESedeSecretKey(byte[] key) {
	if (key == null || key.length < 16) {
	    throw new InvalidParameterException("Invalid DESede key size");
	}
        this.key = new byte[24];
	// Example: 16 bytes K1K2 become K1K2K1. Any length from 16 to 23 uses only the first 16 bytes,
	// and longer input keeps only the first 24.
	if (key.length < 24) {
	    System.arraycopy(key, 0, this.key, 0, 16);
	    System.arraycopy(key, 0, this.key, 16, 8);
	} else {
	    System.arraycopy(key, 0, this.key, 0, 24);
	}
        DESSecretKey.forceOddParity(this.key);
    }


    public String getAlgorithm() {
        return "DESede";
    }


    public String getFormat() {
        return "RAW";
    }


    public byte[] getEncoded() {
        // Returns a clone so callers cannot alter the stored key.
        return this.key.clone();
    }

}
