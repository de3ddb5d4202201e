/*
 * Converts between PBESecretKey and the key specs PBEKeySpec and SecretKeySpec. A PBEKeySpec
 * yields a key from the password chars, and a SecretKeySpec must name "PBE" and supplies raw
 * bytes. Going back, the raw bytes are either wrapped in a SecretKeySpec or split back into chars.
 * Keys must report algorithm "PBE" and format "RAW".
 */
package com.fensalor.security.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
* 基于口令的密钥工厂。
**/

public final class PBESecretKeyFactory extends SecretKeyFactorySpi {

	protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException {
		if (spec instanceof PBEKeySpec)
			return new PBESecretKey(((PBEKeySpec)spec).getPassword());
		if (spec instanceof SecretKeySpec) {
			if (!((SecretKeySpec)spec).getAlgorithm().equals("PBE"))
				throw new InvalidKeySpecException("not a PBE key spec");
			return new PBESecretKey(((SecretKeySpec)spec).getEncoded());
		}
		throw new InvalidKeySpecException("not a PBE key spec");
	}

	protected KeySpec engineGetKeySpec(SecretKey key, @SuppressWarnings("rawtypes") Class clazz) throws InvalidKeySpecException {
		if (!key.getAlgorithm().equals("PBE"))
			throw new InvalidKeySpecException("not a PBE key");
		if (!key.getFormat().equals("RAW"))
			throw new InvalidKeySpecException("unrecognized key format");

		// Exact class match, so subclasses of the two spec types are refused.
		if (clazz == PBEKeySpec.class)
			return new PBEKeySpec(getPasswordChars(key.getEncoded()));
		if (clazz == SecretKeySpec.class)
			return new SecretKeySpec(key.getEncoded(), key.getAlgorithm());
		throw new InvalidKeySpecException("key spec not supported");
	}

	protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
		if (!key.getAlgorithm().equals("PBE"))
			throw new InvalidKeyException("not a PBE key");
		if (!key.getFormat().equals("RAW"))
			throw new InvalidKeyException("unrecognized format");
		// A new PBESecretKey over the other key's encoded bytes.
		return new PBESecretKey(key.getEncoded());
	}

	private static char[] getPasswordChars(byte[] password) {
		// Inverse of the PBESecretKey char encoding: bytes 00 61 00 62 give "ab". An odd length
		// drops the last byte, and the char cast cuts off the sign bits left by widening the high
		// byte.
		char[] key = new char[password.length / 2];
		for (int i = 0; i < key.length; i++)
			key[i] = (char)((password[2 * i] << 8) | (password[2 * i + 1] & 0xff));
		return key;
	}
}
