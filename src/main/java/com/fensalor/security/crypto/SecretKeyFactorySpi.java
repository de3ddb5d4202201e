/*
 * Declares the operations that turn a key specification into a secret key, a secret key back into
 * a specification of the requested class, and another implementation's secret key into one of this
 * implementation's own.
 */
package com.fensalor.security.crypto;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;

/**
 * The service provider interface of a {@link SecretKeyFactory}.
 */
public abstract class SecretKeyFactorySpi {

    protected abstract SecretKey engineGenerateSecret(KeySpec keySpec)
	throws InvalidKeySpecException;

    protected abstract KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
	throws InvalidKeySpecException;

    protected abstract SecretKey engineTranslateKey(SecretKey key)
	throws InvalidKeyException;
}
