/*
 * Converts between DES key specs and DESSecretKey objects for the JCA SecretKeyFactory. Specs are
 * accepted as a DESKeySpec or as a SecretKeySpec naming "DES". Keys are exported or translated
 * only when they report algorithm "DES" and format "RAW". Translation re-wraps the key's encoded
 * bytes in a new DESSecretKey.
 */
package com.fensalor.security.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final
class DESSecretKeyFactory extends SecretKeyFactorySpi {

    protected SecretKey engineGenerateSecret (KeySpec keySpec)
	throws InvalidKeySpecException
    {
	if (keySpec instanceof DESKeySpec) {
	    return new DESSecretKey(((DESKeySpec)keySpec).getKey());
	}
	// A SecretKeySpec is accepted only when its algorithm is exactly "DES". The comparison is
	// case-sensitive, so "des" is rejected.
	if (keySpec instanceof SecretKeySpec) {
	    if (!((SecretKeySpec)keySpec).getAlgorithm().equals("DES")) {
		throw new InvalidKeySpecException("not a DES key spec");
	    }
	    return new DESSecretKey(((SecretKeySpec)keySpec).getEncoded());
	}
	throw new InvalidKeySpecException("not a DES key spec");
    }


    protected KeySpec engineGetKeySpec (SecretKey key, Class keySpec)
	throws InvalidKeySpecException
    {
	if (!key.getAlgorithm().equals("DES"))
	    throw new InvalidKeySpecException("not a DES key");
	// Only RAW keys are handled because getEncoded is passed straight into the spec as the key
	// bytes.
	if (!key.getFormat().equals("RAW")) {
	    throw new InvalidKeySpecException("unrecognized key format");
	}
	if (keySpec == DESKeySpec.class) {
	    try {
		// DESKeySpec throws InvalidKeyException when fewer than 8 bytes are available from offset
		// 0. That is rethrown as the spec exception this method declares.
		return new DESKeySpec(key.getEncoded());
	    } catch (InvalidKeyException e) {
		throw new InvalidKeySpecException("invalid key");
	    }
	}else if (keySpec == SecretKeySpec.class) {
	    return new SecretKeySpec(key.getEncoded(), key.getAlgorithm());
	} else {
	    throw new InvalidKeySpecException("key spec not supported");
	}
    }


    protected SecretKey engineTranslateKey(SecretKey key)
	throws InvalidKeyException
    {
        if (!key.getAlgorithm().equals("DES")) {
	    throw new InvalidKeyException("not a DES key");
	}
	if (!key.getFormat().equals("RAW")) {
	    throw new InvalidKeyException("unrecognized format");
	}
	return new DESSecretKey(key.getEncoded());
    }

}
