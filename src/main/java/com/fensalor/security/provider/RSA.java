package com.fensalor.security.provider;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * This class implements the RSA cipher algorithm with PKCS#1 padding.
 */
public final class RSA extends CipherSpi {

    /**
     * Holds the opmode from init. doFinal transforms data only for ENCRYPT_MODE and DECRYPT_MODE.
     */
    private int state;
    private Key key;
    private int keysize;
    private SecureRandom random;

    /**
     * -1 means no mode was set, so init picks the block type from the key kind and opmode.
     */
    private int padMode = -1;		// padding mode
    private int blockType;		// block type
    private ByteArrayOutputStream bos;

    private BigInteger modulus;		// important components
    private BigInteger exponent;
    private BigInteger p;
    private BigInteger q;
    private BigInteger p1;
    private BigInteger q1;
    private BigInteger u;

    /**
     * Sets the mode of this cipher.
     *
     * @param mode the cipher mode.
     * @exception NoSuchAlgorithmException if the requested cipher mode
     *      is not supported.
     */
    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
	// The mode string names the PKCS#1 block type directly: 1 for 0xff padding, 2 for random
	// padding.
	if ("1".equals(mode))
	  padMode = 1;
	else if ("2".equals(mode))
	  padMode = 2;
	else
	  throw new NoSuchAlgorithmException(mode + " not supported");
    }

    /**
     * Sets the padding mechanism of this cipher.
     *
     * @param padding the padding mechanism.
     * @exception NoSuchPaddingException if the requested padding mechanism
     * is not supported.
     */
    public void engineSetPadding(String padding) throws NoSuchPaddingException {
	// Both names are accepted, and no state changes.
	if (!"PKCS1Padding".equals(padding) && !"PKCS#1".equals(padding))
	  throw new NoSuchPaddingException(padding + " not supported");
    }

    /**
     * Returns the block size (in bytes).
     *
     * @return the block size (in bytes).
     */
    protected int engineGetBlockSize() {
	// Zero marks this as a cipher with no fixed block size.
	return 0;
    }

    /**
     * Returns the length in bytes that an output buffer would
     * need to be given the input length inputLen (in bytes).
     *
     * @param inputLen the input length (in bytes)
     *
     * @return the requires output buffer size
     */
    protected int engineGetOutputSize(int inputLen) {
	// Always the modulus length. This is exact for encryption and an upper bound after unpadding.
	return keysize;
    }

    /**
     * Get the key size.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
	// The key size is the modulus length in bits: a 1024-bit modulus gives 1024.
	if (key instanceof java.security.interfaces.RSAPublicKey)
		return ((java.security.interfaces.RSAPublicKey)key).getModulus().bitLength();
	if (key instanceof RSAPrivateKey)
		return ((RSAPrivateKey)key).getModulus().bitLength();
	throw new InvalidKeyException("not an RSA key");
    }

    /**
     * Returns the initialization vector (IV) in a new buffer.
     *
     * @return the initialization vector (IV) or null if this cipher
     * does not use an IV.
     */
    protected byte[] engineGetIV() {
	return null;
    }

    /**
     * Returns the parameters used with this cipher.
     *
     * @return the parameters used with this cipher.
     */
    protected AlgorithmParameters engineGetParameters() {
	return null;
    }

    /**
     * Initialize this cipher.
     *
     * @param opmode the operation mode of this cipher.
     * @param key the crypto key for this cipher.
     * @exception InvalidKeyException if the given key is inappropriate
     *      for initializing this cipher.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
	this.key = key;
	if (key instanceof java.security.interfaces.RSAPublicKey) {
		java.security.interfaces.RSAPublicKey pkey = (java.security.interfaces.RSAPublicKey)key;
		modulus = pkey.getModulus();
		exponent = pkey.getPublicExponent();
		// The CRT fields are cleared so primes from an earlier private key are not reused.
		p = q = p1 = q1 = u = null;
	} else if (key instanceof RSAPrivateKey) {
		RSAPrivateKey skey = (RSAPrivateKey)key;
		modulus = skey.getModulus();
		exponent = skey.getPrivateExponent();
		// They are set again below only for a CRT key; otherwise rsa() takes the plain modPow
		// path.
		p = q = p1 = q1 = u = null;
		if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
			java.security.interfaces.RSAPrivateCrtKey kkey = (java.security.interfaces.RSAPrivateCrtKey)key;
			p = kkey.getPrimeP();
			q = kkey.getPrimeQ();
			p1 = kkey.getPrimeExponentP();
			q1 = kkey.getPrimeExponentQ();
			u = kkey.getCrtCoefficient();
		}
	} else {
		throw new InvalidKeyException("not an RSA Key");
	}
	// A public key encrypts with type 2 and a private key with type 1. Decryption expects the type
	// the opposite key would have produced.
	if (padMode == -1) {
		if (key instanceof PublicKey)
			blockType = opmode == Cipher.ENCRYPT_MODE ? 2 : 1;
		else
			blockType = opmode == Cipher.ENCRYPT_MODE ? 1 : 2;
	} else
		blockType = (byte)padMode;
	state = opmode;
	keysize = (modulus.bitLength() + 7) / 8;
	this.random = random;
	// A new buffer discards any input buffered under the previous init.
	bos = new ByteArrayOutputStream();
    }

    /**
     * Initialize this cipher.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
				SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException {
	engineInit(opmode, key, random);
    }

    /**
     * Initialize this cipher.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
				SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException {
	engineInit(opmode, key, random);
    }

    /**
     * Processes the buffer.
     *
     * @param input the input buffer.
     * @param inputOffset the input offset.
     * @param inputLen the input length.
     *
     * @return null, the data is only buffered.
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
	// All input is only collected here. The whole message is transformed as one block in doFinal.
	bos.write(input, inputOffset, inputLen);
	return null;
    }

    /**
     * Processes the buffer.
     *
     * @param input the input buffer.
     * @param inputOffset the input offset.
     * @param inputLen the input length.
     * @param output the output buffer.
     * @param outputOffset the output offset.
     *
     * @return 0, the data is only buffered.
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {
	bos.write(input, inputOffset, inputLen);
	return 0;
    }

    /**
     * Finishes a multi-part transformation.
     *
     * @param input the input buffer.
     * @param inputOffset the input offset.
     * @param inputLen the input length.
     *
     * @return the result.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
	throws IllegalBlockSizeException, BadPaddingException {
	engineUpdate(input, inputOffset, inputLen);
	byte [] data = bos.toByteArray();
	bos.reset();
	if (state == Cipher.ENCRYPT_MODE)
		data = performOp(doPadding(data));
	else if (state == Cipher.DECRYPT_MODE)
		data = doUnPadding(performOp(data));
	else
		data = null;
	return data;
    }

    /**
     * Finishes a multi-part transformation.
     *
     * @param input the input buffer.
     * @param inputOffset the input offset.
     * @param inputLen the input length.
     * @param output the output buffer.
     * @param outputOffset the output offset.
     *
     * @return the length of the result.
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset)
	throws IllegalBlockSizeException, BadPaddingException, ShortBufferException {
	engineUpdate(input, inputOffset, inputLen);
	// The check compares against keysize, so the buffer must hold a full modulus-length result
	// even when decryption yields less.
	if (output.length - outputOffset < engineGetOutputSize(inputLen))
		throw new ShortBufferException("Output buffer too small");
	byte [] data = bos.toByteArray();
	bos.reset();
	if (state == Cipher.ENCRYPT_MODE)
		data = performOp(doPadding(data));
	else if (state == Cipher.DECRYPT_MODE)
		data = doUnPadding(performOp(data));
	System.arraycopy(data, 0, output, outputOffset, data.length);
	return data.length;
    }

    /** 
     * Perform RSA operation.
     */
    private byte [] performOp(byte [] data) throws IllegalBlockSizeException {
	// The sign argument 1 reads the bytes as an unsigned big-endian number.
	BigInteger result = rsa(new BigInteger(1, data), modulus, exponent, p, q, p1, q1, u);
	byte [] output = result.toByteArray();
	// toByteArray may be shorter than keysize, or one byte longer because of a sign byte. With
	// keysize 128 and the top bit set, it returns 129 bytes with a leading 0.
	if (output.length == keysize)	// trivial
		return output;
	byte [] newOutput = new byte[keysize];
	if (output.length < keysize)	// pad leading zeros
		System.arraycopy(output, 0, newOutput, keysize - output.length, output.length);
	else if (output.length - keysize == 1 && output[0] == 0)
		System.arraycopy(output, 1, newOutput, 0, keysize);
	else
		throw new IllegalBlockSizeException("output too large");
	return newOutput;
    }

    /**
     * Do the raw RSA action.
     *
     * @param a		data
     * @param n		modulus
     * @param operand	private key or public key
     * @param p		first prime
     * @param q		second prime
     * @param p1	exponent of the first prime (d mod (p-1))
     * @param q1	exponent of the second prime (d mod (q-1))
     * @param u		CRT coefficient (q**-1 mod p)
     */
    static BigInteger rsa(BigInteger a, BigInteger n, BigInteger operand, BigInteger p, BigInteger q, BigInteger p1, BigInteger q1, BigInteger u) {
	// The CRT path is taken only when the key carried the primes.
	if (p != null) {
		BigInteger m1 = a.modPow(p1, p);
		BigInteger m2 = a.modPow(q1, q);
		if (m1.equals(m2))
			return m2;
		// Garner recombination gives m2 + q * ((m1 - m2) * u mod p). mod returns a non-negative
		// value, so the result stays below p * q.
		return m1.subtract(m2).multiply(u).mod(p).multiply(q).add(m2);
	} else {
		return a.modPow(operand, n);
	}
    }

    /**
     * Perform the RSA padding.
     */
    private byte [] doPadding(byte [] input) throws IllegalBlockSizeException {
	// There are 11 bytes of overhead: 00, the block type, at least 8 padding bytes and a 00
	// separator. A 128-byte modulus carries at most 117 data bytes.
	if (input.length > keysize - 11)
		throw new IllegalBlockSizeException("public key modulus is too small");
	byte [] output = new byte[keysize];
	output[0] = 0;
	output[1] = (byte)blockType;
	if (blockType == 1) {
		// Padding fills indices 2 through keysize - len - 2.
		for (int i = 2; i < keysize - input.length - 1; i++)
		    output[i] = (byte)0xff;
	} else if (blockType == 2) {
		byte [] b = new byte[1];
		for (int i = 2; i < keysize - input.length - 1; i++) {
		    // Type 2 padding bytes are redrawn until nonzero, so the first zero after index 1 is
		    // always the separator.
		    do {
			random.nextBytes(b);
		    } while (b[0] == 0);
		    output[i] = b[0];
		}
	}
	output[keysize - input.length - 1] = 0;
	System.arraycopy(input, 0, output, keysize - input.length, input.length);
	return output;
    }

    /** 
     * Remove the RSA padding.
     */
    private byte [] doUnPadding(byte [] input) throws BadPaddingException {
	// Any nonzero bit means the leading byte is not 0 or the block type does not match. Failures
	// are gathered in bad instead of returning early.
	int bad = (input[0] & 0xff) | ((input[1] ^ (byte)blockType) & 0xff);
	int index = 0;
	for (int i = 2; i < input.length; i++) {
		// The byte is 0 to 255, so byte - 1 is negative only for 0, and its sign bit becomes 1.
		int zero = ((input[i] & 0xff) - 1) >>> 31;	// 1 if the byte is zero
		// index - 1 is negative only while index is still 0, that is, before any separator.
		int first = zero & ((index - 1) >>> 31);	// 1 if no separator seen yet
		// -first is all ones or zero, so only the first zero's position is recorded. Every byte is
		// visited regardless.
		index |= (-first) & i;
	}
	// the separator must follow at least 8 padding bytes
	bad |= (index - 10) >>> 31;
	if (bad != 0)
		throw new BadPaddingException("Incorrect encrypted block");
	// The data is everything after the separator, and it may be empty.
	byte [] output = new byte[input.length - index - 1];
	System.arraycopy(input, index + 1, output, 0, output.length);
	return output;
    }
}
