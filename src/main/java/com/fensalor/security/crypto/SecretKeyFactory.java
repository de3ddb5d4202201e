/*
 * Front end for a secret-key conversion engine. getInstance gets the engine and its Provider from
 * Helper under the "SecretKeyFactory" type. generateSecret, getKeySpec and translateKey pass their
 * arguments to that engine, and this class keeps no state and does no checks of its own.
 */
package com.fensalor.security.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;

public class SecretKeyFactory {
    private SecretKeyFactorySpi delegate;
    private Provider provider;
    private String algorithm;

    protected SecretKeyFactory(SecretKeyFactorySpi delegate,
			       Provider provider,
			       String algorithm)
    {
	this.delegate = delegate;
	this.provider = provider;
	this.algorithm = algorithm;
    }

    public static final SecretKeyFactory getInstance(String algorithm)
	throws NoSuchAlgorithmException
    {
        // Slot 0 is used as the engine and slot 1 as its Provider; the algorithm string is kept as
        // given for getAlgorithm.
        Object[] impl = Helper.getImpl(algorithm, "SecretKeyFactory");
	return new SecretKeyFactory((SecretKeyFactorySpi)impl[0],
				    (Provider)impl[1], algorithm);
    }

    public final Provider getProvider() {
	return provider;
    }

    public final String getAlgorithm() {
	return algorithm;
    }

    public final SecretKey generateSecret(KeySpec keySpec)
	throws InvalidKeySpecException
    {
	return delegate.engineGenerateSecret(keySpec);
    }

    public final KeySpec getKeySpec(SecretKey key, Class keySpec)
	throws InvalidKeySpecException
    {
	return delegate.engineGetKeySpec(key, keySpec);
    }

    public final SecretKey translateKey(SecretKey key)
	throws InvalidKeyException
    {
	return delegate.engineTranslateKey(key);
    }
}
