/*
 * Base for password-based ciphers that hand all data work to an inner Cipher. A subclass
 * implements the AlgorithmParameterSpec form of engineInit, which must set cipher, because block
 * size, output size, update and doFinal are all forwarded to it. Mode and padding requests are
 * ignored. The two other init forms always throw, so the salt and iteration count can only arrive
 * as a parameter spec.
 */
package com.fensalor.security.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
* PBE和用户口令加密算法实现的基类。
**/

public abstract class PBECipher extends CipherSpi {
	/**
	 * Inner cipher, null until a subclass's engineInit sets it.
	 */
	protected Cipher cipher = null;
	protected MessageDigest md = null;

	/**
	* 设置块加密模式，这里忽略。
	**/

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
	}

	/**
	* 设置填充方式，这里忽略。
	**/

	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
	}

	/**
	* 返回算法的块长度。
	* 由底层加密算法实现该方法。
	**/

	protected int engineGetBlockSize() {
		return cipher.getBlockSize();
	}

	/**
	* 返回初始化向量，这里总为null。
	**/

	protected byte[] engineGetIV() {
		return null;
	}

	/**
	* 返回算法所使用的参数，这里总为null。
	**/

	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	/**
	* 返回密钥的长度（以位为单位）。
	**/

	protected int engineGetKeySize(Key key) {
		// Counts encoded key bytes; a PBESecretKey built from a 4-char password has 8 bytes, so
		// this returns 64 bits.
		return key.getEncoded().length * 8;
	}

	/**
	* 返回加密后数据块的长度。
	* 由底层加密算法实现该方法。
	**/

	protected int engineGetOutputSize(int inputLen) {
		return cipher.getOutputSize(inputLen);
	}

	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		// Init without parameters is refused, since no salt or iteration count would be known.
		throw new InvalidKeyException("PBE parameters required");
	}

	protected abstract void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException;

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
		throws InvalidKeyException, InvalidAlgorithmParameterException {
		throw new InvalidAlgorithmParameterException("not implemented");
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		return cipher.update(input, inputOffset, inputLen);
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
		return cipher.update(input, inputOffset, inputLen, output, outputOffset);
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) 
		throws IllegalBlockSizeException, BadPaddingException {
		// A null input means there is no more data, so only the inner cipher's buffered bytes are
		// finished.
		return input == null ? cipher.doFinal() : cipher.doFinal(input, inputOffset, inputLen);
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
		throws IllegalBlockSizeException, BadPaddingException, ShortBufferException {
		return input == null ? cipher.doFinal(output, outputOffset) : cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
	}

}
