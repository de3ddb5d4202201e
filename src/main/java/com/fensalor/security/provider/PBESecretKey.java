/*
 * Password key for PBE whose raw bytes are the password chars, each written as two big-endian
 * bytes.
 */
package com.fensalor.security.provider;

import javax.crypto.SecretKey;

public class PBESecretKey implements SecretKey {
	private byte[] key;

	public PBESecretKey(char[] password) {
		key = new byte[password.length * 2];
		int keyIndex = 0;

		for (int i = 0; i < password.length; i++) {
			// High byte first, then the low byte; "ab" gives 00 61 00 62.
			key[keyIndex++] = (byte)(password[i] >> 8);
			key[keyIndex++] = (byte)password[i];
		}
	}

	public PBESecretKey(byte[] key) {
		// Stores the array as given, while getEncoded hands out a copy.
		this.key = key;
	}

	public String getAlgorithm() {
		return "PBE";
	}

	public String getFormat() {
		return "RAW";
	}

	public byte[] getEncoded() {
		return key.clone();
	}
}
