package com.fensalor.security.provider;

import java.security.InvalidParameterException;

import javax.crypto.SecretKey;

/**
 * A DES key: the first 8 bytes given, with odd parity forced on each byte.
 */
public class DESSecretKey implements SecretKey {

    private byte[] key;

    public DESSecretKey(byte[] key) {
	if (key == null || key.length < 8) {
	    throw new InvalidParameterException("Invalid DES key size");
	}
	this.key = new byte[8];
	System.arraycopy(key, 0, this.key, 0, 8);
	forceOddParity(this.key);
    }

    /**
     * Sets the low bit of every byte so that each byte has an odd number of one bits.
     */
    static void forceOddParity(byte[] key) {
	for (int i = 0; i < key.length; i++) {
	    int b = key[i] & 0xfe;
	    int ones = Integer.bitCount(b);
	    key[i] = (byte)((ones & 1) == 0 ? b | 1 : b);
	}
    }

    public String getAlgorithm() {
	return "DES";
    }

    public String getFormat() {
	return "RAW";
    }

    public byte[] getEncoded() {
	return key.clone();
    }
}
