/*
 * Declares the engine operations a cipher supplies: setting mode and padding, initializing with a
 * key and parameters, and processing data in parts with a final step. Helper.getImpl returns an
 * object of this type for the "Cipher" lookup. That object is either a provider's own subclass or
 * an adapter that forwards each call to a javax.crypto.Cipher.
 */
package com.fensalor.security.crypto;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * The service provider interface of a cipher of this package.
 */
public abstract class CipherSpi {

    protected abstract void engineSetMode(String mode) throws NoSuchAlgorithmException;

    /**
     * In Helper's JCE adapter, this call rebuilds the cipher from the algorithm, the mode set
     * earlier and this padding. It therefore needs the mode to be set first and must come before
     * any engineInit.
     */
    protected abstract void engineSetPadding(String padding) throws NoSuchPaddingException;

    protected abstract int engineGetBlockSize();

    protected abstract int engineGetOutputSize(int inputLen);

    protected abstract byte[] engineGetIV();

    protected abstract AlgorithmParameters engineGetParameters();

    protected abstract void engineInit(int opmode, Key key, SecureRandom random)
	throws InvalidKeyException;

    protected abstract void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
				       SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException;

    protected abstract void engineInit(int opmode, Key key, AlgorithmParameters params,
				       SecureRandom random)
	throws InvalidKeyException, InvalidAlgorithmParameterException;

    protected abstract byte[] engineUpdate(byte[] input, int inputOffset, int inputLen);

    /**
     * In the JCE adapter, this forwards to javax.crypto.Cipher.update. That writes into output
     * from outputOffset and returns the number of bytes written; ShortBufferException means output
     * has too little room.
     */
    protected abstract int engineUpdate(byte[] input, int inputOffset, int inputLen,
					byte[] output, int outputOffset)
	throws ShortBufferException;

    protected abstract byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
	throws IllegalBlockSizeException, BadPaddingException;

    protected abstract int engineDoFinal(byte[] input, int inputOffset, int inputLen,
					 byte[] output, int outputOffset)
	throws ShortBufferException, IllegalBlockSizeException, BadPaddingException;
}
