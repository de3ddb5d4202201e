package com.fensalor.security.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * RSA key factory.
 */
public class RSAKeyFactory extends KeyFactorySpi {

    /**
     * Generates a public key object from the provided key specification
     * (key material).
     *
     * @param keySpec the specification (key material) of the public key.
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
	throws InvalidKeySpecException {
	// InvalidKeyException from the key constructors is rethrown as InvalidKeySpecException with
	// the same message. Unqualified RSAPublicKey and RSAPrivateCrtKey are this package's classes,
	// which is why the interfaces are always written with their full names.
	try {
		if (keySpec instanceof RSAPublicKeySpec) {
			RSAPublicKeySpec spec = (RSAPublicKeySpec)keySpec;
			return new RSAPublicKey(spec.getModulus(), spec.getPublicExponent());
		}
		if (keySpec instanceof X509EncodedKeySpec)
			return new RSAPublicKey(((X509EncodedKeySpec)keySpec).getEncoded());
		throw new InvalidKeySpecException("Inappropriate key specification");
	} catch (InvalidKeyException e) {
		throw new InvalidKeySpecException("Inappropriate key specification: " + e.getMessage());
	}
    }

    /**
     * Generates a private key object from the provided key specification
     * (key material).
     *
     * @param keySpec the specification (key material) of the private key.
     */
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
	throws InvalidKeySpecException {
	try {
		if (keySpec instanceof RSAPrivateCrtKeySpec) {
			RSAPrivateCrtKeySpec spec = (RSAPrivateCrtKeySpec)keySpec;
			// Only n, e, d, p and q are passed. The CRT exponents and coefficient in the spec are
			// not handed to the constructor.
			return new RSAPrivateCrtKey(spec.getModulus(), spec.getPublicExponent(), spec.getPrivateExponent(), spec.getPrimeP(), spec.getPrimeQ());
		}
		if (keySpec instanceof PKCS8EncodedKeySpec)
			return new RSAPrivateCrtKey(((PKCS8EncodedKeySpec)keySpec).getEncoded());
		throw new InvalidKeySpecException("Inappropriate key specification");
	} catch (InvalidKeyException e) {
		throw new InvalidKeySpecException("Inappropriate key specification: " + e.getMessage());
	}
    }

    /**
     * Returns a key specification (key material).
     *
     * @param key the key.
     * @param keySpec the requested format in which the key material
     * shall be returned.
     * @return the underlying key specification (key material) in the
     * requested format.
     */
    protected KeySpec engineGetKeySpec(Key key, Class keySpec)
	throws InvalidKeySpecException {
	// Only public keys and CRT private keys are handled. Any other private key falls through to
	// "Inappropriate key type".
	if (key instanceof java.security.interfaces.RSAPublicKey) {
		// isAssignableFrom accepts the spec class or a subclass, but a plain RSAPublicKeySpec is
		// returned either way.
		if (RSAPublicKeySpec.class.isAssignableFrom(keySpec)) {
			java.security.interfaces.RSAPublicKey pkey = (java.security.interfaces.RSAPublicKey)key;
			return new RSAPublicKeySpec(pkey.getModulus(),
						pkey.getPublicExponent());
		} else if (X509EncodedKeySpec.class.isAssignableFrom(keySpec)) {
			// The spec wraps whatever the key returns from getEncoded.
			return new X509EncodedKeySpec(key.getEncoded());
		}
		throw new InvalidKeySpecException("Inappropriate key specification");
	} else if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
		if (RSAPrivateCrtKeySpec.class.isAssignableFrom(keySpec)) {
			java.security.interfaces.RSAPrivateCrtKey pkey = (java.security.interfaces.RSAPrivateCrtKey)key;
			return new RSAPrivateCrtKeySpec(pkey.getModulus(), pkey.getPublicExponent(), pkey.getPrivateExponent(), pkey.getPrimeP(), pkey.getPrimeQ(), pkey.getPrimeExponentP(), pkey.getPrimeExponentQ(), pkey.getCrtCoefficient());
		} else if (PKCS8EncodedKeySpec.class.isAssignableFrom(keySpec)) {
			return new PKCS8EncodedKeySpec(key.getEncoded());
		}
		throw new InvalidKeySpecException("Inappropriate key specification");
	} else {
		throw new InvalidKeySpecException("Inappropriate key type");
	}
    }

    /**
     * Translates a key object, whose provider may be unknown or potentially
     * untrusted, into a corresponding key object of this key factory.
     *
     * @param key the key whose provider is unknown or untrusted.
     * @return the translated key.
     * @exception InvalidKeyException if the given key cannot be
     * processed by this key factory.
     */
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
	try {
		if (key instanceof java.security.interfaces.RSAPublicKey) {
			// Keys already of this package's class are returned unchanged.
			if (key instanceof RSAPublicKey) {
				return key;
			}
			// A foreign key is rebuilt by going through its component spec.
			return engineGeneratePublic((RSAPublicKeySpec)engineGetKeySpec(key, RSAPublicKeySpec.class));
		} else if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
			if (key instanceof RSAPrivateCrtKey) {
				return key;
			}
			// The foreign key must expose all CRT fields, because engineGetKeySpec reads each of
			// them.
			return engineGeneratePrivate((RSAPrivateCrtKeySpec)engineGetKeySpec(key, RSAPrivateCrtKeySpec.class));
		}
		throw new InvalidKeyException("Wrong algorithm type");
	} catch (InvalidKeySpecException e) {
		throw new InvalidKeyException("Cannot translate key: " + e.getMessage());
	}
    }
}
