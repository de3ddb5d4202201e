package com.fensalor.security.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * RC4 stream cipher.
 */
public final class RC4 extends CipherSpi {

    /** Array holding encryption state. */
    private int[] S = new int[256];

    /** index into encryption state. */
    private int x;

    /** index into encryption state. */
    private int y;

    /** Encryption state right after key setup. */
    private int[] initS = new int[256];

    /**
      * Set encryption mode.
      *
      * @param mode mode string.
      */
    protected void engineSetMode(String mode)
	throws NoSuchAlgorithmException
    {
	throw new NoSuchAlgorithmException(mode + " not supported");
    }

    /**
      * Set padding scheme.
      *
      * @param padding padding string.
      */
    protected void engineSetPadding(String padding)
	throws NoSuchPaddingException
    {
	throw new NoSuchPaddingException(padding + " not supported");
    }

    /**
      * Return block size.
      *
      * @return block size of cipher.
      */
    protected int engineGetBlockSize() {
	return 0;
    }

    /**
      * Return output size for given input size.
      *
      * @param inputLen input length.
      * @return required output size.
      */
    protected int engineGetOutputSize(int inputLen) {
	return inputLen;
    }

    /**
      * Return key size for an encrypted key.
      *
      * @param key key to be checked.
      * @return size of encrypted key in bits.
      */
    protected int engineGetKeySize(Key key) {
	return key.getEncoded().length*8;
    }

    /**
      * Return initialization vector for cipher.
      *
      * @return IV for cipher (actually <code>null</code>).
      */
    protected byte[] engineGetIV() {
	return null;
    }

    /**
     * Return algorithm parameters.
     *
      * @return algorithm parameters for cipher (actually <code>null</code>).
     */
    protected AlgorithmParameters engineGetParameters() {
	return null;
    }

    /** Initialize cipher. */
    protected void engineInit(int opmode, Key key, SecureRandom sr)
	throws InvalidKeyException
    {
	if (!key.getAlgorithm().equals("RC4")) {
	    throw new InvalidKeyException("not an RC4 key");
	}

	byte[] keyBytes = key.getEncoded();
	int key_length = keyBytes.length;

	x = y = 0;

	for (int i = 0; i < 256; i++) {
	    S[i] = i;
	}
	for (int i = 0, j = 0, k = 0; i < 256; i++) {
	    j = (j + S[i] + (keyBytes[k] & 0xff)) & 0xff;
	    int t = S[j];
	    S[j] = S[i];
	    S[i] = t;
	    k = (k + 1) % key_length;
	}
	System.arraycopy(S, 0, initS, 0, 256);
    }

    protected void engineInit(int opmode, Key key,
	    AlgorithmParameterSpec params, SecureRandom sr)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	engineInit(opmode, key, sr);
    }

    protected void engineInit(int opmode, Key key,
	    AlgorithmParameters params, SecureRandom sr)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	engineInit(opmode, key, sr);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
	try {
	    byte[] out = new byte[engineGetOutputSize(inputLen)];
	    crypt(input, inputOffset, inputLen, out, 0);
	    return out;
	}
	catch (ShortBufferException e) {
	    throw new InternalError(e.getMessage());
	}
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
	    byte[] output, int outputOffset)
	throws ShortBufferException
    {
	return crypt(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
	throws IllegalBlockSizeException, BadPaddingException
    {
	try {
	    byte[] out = new byte[engineGetOutputSize(inputLen)];
	    crypt(input, inputOffset, inputLen, out, 0);
	    reset();
	    return out;
	}
	catch (ShortBufferException e) {
	    throw new InternalError(e.getMessage());
	}
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
	    byte[] output, int outputOffset)
	throws IllegalBlockSizeException, BadPaddingException,
	       ShortBufferException 
    {
	int n = crypt(input, inputOffset, inputLen, output, outputOffset);
	reset();
	return n;
    }

    private void reset() {
	System.arraycopy(initS, 0, S, 0, 256);
	x = y = 0;
    }

    private int crypt(byte[] input, int inOff, int len,
		      byte[] output, int outOff)
    throws ShortBufferException {
	if (output.length - outOff < len) {
	    throw new ShortBufferException("output buffer is too small");
	}
	for (int n = 0; n < len; n++) {
	    // generate keystream
	    x = (x + 1) & 0xff;
	    y = (y + S[x]) & 0xff;
	    
	    // swap them
	    int t = S[x];
	    S[x] = S[y];
	    S[y] = t;
	    
	    // xor it with 8-bit byte of plaintext
	    output[outOff++] = (byte)(input[inOff++]^S[(S[x]+S[y]) & 0xff]);
	}
	return len;
    }
}
