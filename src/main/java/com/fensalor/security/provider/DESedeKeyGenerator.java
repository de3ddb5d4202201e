/*
 * Generates random DESede keys and wraps them in DESedeSecretKey. Keys are 24 bytes by default, or
 * 16 bytes after init with a size of 112 or 128.
 */
package com.fensalor.security.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final
class DESedeKeyGenerator extends KeyGeneratorSpi {

    /**
     * Key length in bytes, not bits.
     */
    private int strength = 24;
    private SecureRandom random;

    protected void engineInit(SecureRandom random) {
        this.random = random;
    }


    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
	    throws InvalidAlgorithmParameterException
    {
	throw new InvalidAlgorithmParameterException("params not supported");
    }


    protected void engineInit(int keySize, SecureRandom random) {
	switch (keySize) {
	// 168 and 192 both give 24 bytes, while 112 and 128 both give 16. Any other size throws before
	// random is stored, so the earlier strength and random stay in place.
	case 168:
	case 192:
	    strength = 24;
	    break;
	case 112:
	case 128:
	    strength = 16;
	    break;
	default:
	    throw new InvalidParameterException("Invalid DESede key size");
	}
	this.random = random;
    }
    

    protected SecretKey engineGenerateKey () {
        // A default SecureRandom is created lazily when no init has supplied one.
        if (random == null)
            random = new SecureRandom();
	byte key[] = new byte[strength];
	random.nextBytes(key);
	SecretKey k = new DESedeSecretKey(key);
        // The local buffer is zeroed once DESedeSecretKey has copied the bytes into its own array.
        Arrays.fill(key, (byte)0);
	return k;
    }
    
}
