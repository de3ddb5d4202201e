/*
 * Converts between DESede key specs and DESedeSecretKey objects. Specs may be a DESedeKeySpec or a
 * SecretKeySpec naming "DESede". Export and translation require algorithm "DESede" and format
 * "RAW". Each key this factory returns is built by the DESedeSecretKey constructor, which expands
 * 16 to 23 bytes to 24.
 */
package com.fensalor.security.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final
class DESedeSecretKeyFactory extends SecretKeyFactorySpi {

   
    protected SecretKey engineGenerateSecret(KeySpec keySpec)
	throws InvalidKeySpecException
    {
	if (keySpec instanceof DESedeKeySpec) {
	    return new DESedeSecretKey(((DESedeKeySpec)keySpec).getKey());
	} else if (keySpec instanceof SecretKeySpec) {
	    if (!((SecretKeySpec)keySpec).getAlgorithm().equals("DESede")) {
		throw new InvalidKeySpecException("not a DESede key spec");
	    }
	    // Fewer than 16 encoded bytes make the DESedeSecretKey constructor throw its unchecked
	    // InvalidParameterException rather than InvalidKeySpecException.
	    return new DESedeSecretKey(((SecretKeySpec)keySpec).getEncoded());
	} else {
	    throw new InvalidKeySpecException("not a DESede key spec");
	}
    }
    

    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
	throws InvalidKeySpecException
    {
	if (!key.getAlgorithm().equals("DESede")) {
	    throw new InvalidKeySpecException("not a DESede key");
	}
	if (!key.getFormat().equals("RAW")) {
	    throw new InvalidKeySpecException("unrecognized key format");
	}

	if (keySpec == DESedeKeySpec.class) {
	    try {
		// DESedeKeySpec needs at least 24 bytes from offset 0 and otherwise throws
		// InvalidKeyException. That is rethrown here as InvalidKeySpecException.
		return new DESedeKeySpec(key.getEncoded());
	    } catch (InvalidKeyException e) {
		throw new InvalidKeySpecException("invalid key");
	    }
	} else if (keySpec == SecretKeySpec.class) {
	    return new SecretKeySpec(key.getEncoded(), key.getAlgorithm());
	} else {
	    throw new InvalidKeySpecException("key spec not supported");
	}
    }


    protected SecretKey engineTranslateKey(SecretKey key)
	throws InvalidKeyException
    {
	if (!key.getAlgorithm().equals("DESede")) {
	    throw new InvalidKeyException("not a DESede key");
	}
	if (!key.getFormat().equals("RAW")) {
	    throw new InvalidKeyException("unrecognized format");
	}
	// The key is rebuilt from its encoded bytes. For example, a 16-byte RAW DESede key comes back
	// as a 24-byte key whose last 8 bytes repeat the first 8.
	return new DESedeSecretKey(key.getEncoded());
    }
}
