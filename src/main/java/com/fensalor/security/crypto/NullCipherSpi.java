/*
 * A pass-through cipher engine that returns or writes the input bytes unchanged. Mode, padding,
 * key and parameters are accepted and ignored, so no state carries from one call to the next.
 */
package com.fensalor.security.crypto;

import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

class NullCipherSpi extends CipherSpi {
    protected NullCipherSpi() {
    }

    protected void engineSetMode(String mode) {
    }

    protected void engineSetPadding(String mode) {
    }

    protected int engineGetBlockSize() {
	// Block size 1 and output size equal to input size both follow from output being a plain copy:
	// 13 input bytes give 13 output bytes.
	return 1;
    }

    protected int engineGetOutputSize(int inputLen) {
	return inputLen;
    }

    protected byte[] engineGetIV() {
	// A new 8-byte array on each call, so a caller changing it cannot affect later calls.
	return new byte[8];
    }

    protected AlgorithmParameters engineGetParameters() {
	return null;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random) {
    }

    protected void engineInit(int opmode, Key key,
			      AlgorithmParameterSpec params,
			      SecureRandom random)
    {
    }

    protected void engineInit(int opmode, Key key,
			      AlgorithmParameters params,
			      SecureRandom random)
    {
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
	byte[] output = new byte[inputLen];
	System.arraycopy(input, inputOffset, output, 0, inputLen);
	return output;
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			       byte[] output, int outputOffset)
    {
	// No room check here: System.arraycopy throws IndexOutOfBoundsException if output has fewer
	// than inputLen bytes after outputOffset.
	System.arraycopy(input, inputOffset, output, outputOffset, inputLen);
	return inputLen;
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
	// update buffers nothing, so finishing is the same copy.
	return engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
				byte[] output, int outputOffset)
    {
	return engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }
}
