/*
 * Generic HMAC engine over a MessageDigest, with subclasses supplying the digest, its block size
 * and the MAC length. engineInit derives inner and outer pads from the key and leaves the digest
 * primed with the inner pad. Updates feed the inner hash, and engineDoFinal wraps that result in
 * the outer hash, then re-primes the digest so the next MAC can start at once. engineInit must run
 * before any update or final call, since the pads are only set there.
 */
package com.fensalor.security.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

public abstract class HMAC extends MacSpi {
	/**
	 * Standard HMAC inner and outer pad bytes, XORed over every byte of the padded key.
	 */
	private static final byte IPAD = (byte)0x0036;
	private static final byte OPAD = (byte)0x005c;

	private MessageDigest md;
	private int blockSize;
	private int macLength;
	private byte[] innerPad;
	private byte[] outerPad;

	/**
	* 建立一个带摘要算法名的HMAC。
	* @param algorithm 摘要算法名。
	* @param blockSize 摘要算法的块长度。
	* @param macLength HMAC的长度。
	**/

	protected HMAC(String algorithm, int blockSize, int macLength) {
		try {
			md = MessageDigest.getInstance(algorithm);
			this.blockSize = blockSize;
			this.macLength = macLength;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("MessageDigest " + algorithm + " not found");
		}
	}

	/**
	* 建立一个指定摘要算法对象的HMAC。
	* @param md 摘要算法对象。
	* @param blockSize 摘要算法的块长度。
	* @param macLength HMAC的长度。
	**/

	protected HMAC(MessageDigest md, int blockSize, int macLength) {
		this.md = md;
		this.blockSize = blockSize;
		this.macLength = macLength;
	}

	protected int engineGetMacLength() {
		return this.macLength;
	}

	protected void engineInit(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
		byte[] keyBytes = key.getEncoded();
		byte[] tmp;

		// Keys longer than one block are replaced by their digest; a 100-byte key with a 64-byte
		// block becomes one digest. Shorter keys are zero-filled to the block by the fresh arrays
		// below. The copies need the digest length to be no larger than blockSize.
		if (keyBytes.length > this.blockSize) {
			md.reset();
			tmp = md.digest(keyBytes);
			keyBytes = tmp;
		}

		innerPad = new byte[this.blockSize];
		outerPad = new byte[this.blockSize];

		System.arraycopy(keyBytes, 0, innerPad, 0, keyBytes.length);
		System.arraycopy(keyBytes, 0, outerPad, 0, keyBytes.length);

		for (int i = 0; i < this.blockSize; i++) {
			innerPad[i] ^= IPAD;
			outerPad[i] ^= OPAD;
		}

		// From here the digest holds the inner pad, so later updates form H(innerPad || message).
		md.reset();
		md.update(innerPad);
	}

	protected void engineUpdate(byte input) {
		md.update(input);
	}

	protected void engineUpdate(byte[] input, int offset, int len) {
		md.update(input, offset, len);
	}

	protected byte[] engineDoFinal() {
		// Inner hash result; the outer hash below is H(outerPad || inner result).
		byte[] tmp = md.digest();

		md.reset();
		md.update(outerPad);
		md.update(tmp);

		tmp = md.digest();

		// Re-primes the digest so the next message under the same key starts at once.
		md.update(innerPad);

		return tmp;
	}

   	protected void engineReset() {
		md.reset();
		md.update(innerPad);
	}

	public Object clone() throws CloneNotSupportedException {
		HMAC r = (HMAC)super.clone();
		// The digest state and both pads are copied so the clone can go on independently.
		r.md = (MessageDigest)md.clone();
		r.blockSize = blockSize;
		r.macLength = macLength;
		r.innerPad = innerPad.clone();
		r.outerPad = outerPad.clone();
		return r;
	}
}
