/*
 * Two-party Diffie-Hellman key agreement. engineInit stores the local private key and clears any
 * earlier peer. One engineDoPhase call with lastPhase true checks the peer's public key and stores
 * it. engineGenerateSecret computes y^x mod p, padded to the byte length of p, and the other
 * generate methods copy that into a buffer or pass it to a SecretKeyFactory.
 */
package com.fensalor.security.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class DHKeyAgreement extends KeyAgreementSpi {

    private DHPrivateKey priv;
    private DHPublicKey pub;

    protected void engineInit(Key key, SecureRandom random)
	    throws InvalidKeyException
    {
	if (!(key instanceof DHPrivateKey)) {
	    throw new InvalidKeyException("not a Diffie-Hellman private key");
	}
	priv = (DHPrivateKey)key;
	// Clearing the peer means a doPhase call is required after each init before a secret can be
	// generated.
	pub = null;
    }


    protected void engineInit(Key key, AlgorithmParameterSpec params,
                              SecureRandom random)
	    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	// The parameter spec is ignored; the domain parameters come from the private key itself.
	engineInit(key, random);
    }
    
    protected Key engineDoPhase(Key key, boolean lastPhase)
	    throws InvalidKeyException, IllegalStateException
    {
	if (!(key instanceof DHPublicKey)) {
	    throw new InvalidKeyException("not a Diffie-Hellman public key");
	}
	if (!lastPhase) {
	    throw new IllegalStateException("Diffie-Hellman key agreement can "
                                            + "only have two phases");
	}
	DHPublicKey peer = (DHPublicKey)key;
	// Both keys must share p and g, since the modPow below uses the peer's y with the local p.
	if (!peer.getParams().getP().equals(priv.getParams().getP())
            || !peer.getParams().getG().equals(priv.getParams().getG())) {
	    throw new InvalidKeyException("public/private key mismatch");
	}
	BigInteger y = peer.getY();
	BigInteger p = priv.getParams().getP();
	// Accepts y only when 1 < y < p - 1, so values at or below 1 and at or above p - 1 are
	// refused.
	if (y.compareTo(BigInteger.ONE) <= 0
            || y.compareTo(p.subtract(BigInteger.ONE)) >= 0) {
	    throw new InvalidKeyException("invalid Diffie-Hellman public value");
	}
	pub = peer;
	return null;
    }

    protected byte[] engineGenerateSecret()
	    throws IllegalStateException
    {
	if (priv == null) {
	    throw new IllegalStateException("KeyAgreement has not been "
                                            + "initialized");
	}
	if (pub == null) {
	    throw new IllegalStateException("DoPhase was not done");
	}

	byte[] encodedKey =
		pub.getY().modPow(priv.getX(), priv.getParams().getP())
		.toByteArray();
		
	// keybytes is the byte length of p. For example, a 1024-bit p gives (1024+7)/8 = 128.
	int keybytes = (priv.getParams().getP().bitLength()+7) / 8;
	
	if (encodedKey.length == keybytes) return encodedKey;

	byte[] temp = new byte[keybytes];
	// toByteArray is big-endian two's complement, so a short result is left-padded with zeros. A
	// result whose top bit is set carries one leading 0x00 sign byte, which the else branch drops.
	// Because the result is below p, it is at most one byte longer.
	if (encodedKey.length < keybytes) {
	    System.arraycopy(encodedKey, 0, temp,
                             keybytes - encodedKey.length,
                             encodedKey.length);
	} else {
	    System.arraycopy(encodedKey, 1, temp, 0, keybytes);
	}
	return temp;
    }


    protected int engineGenerateSecret(byte[] sharedSecret, int offset)
	    throws IllegalStateException, ShortBufferException
    {
	byte[] tmp = engineGenerateSecret();

	// Only the space from offset to the end of the array is checked; on failure nothing is
	// written.
	if (sharedSecret.length - offset < tmp.length) {
	    throw new ShortBufferException("buffer is too small");
	}
	System.arraycopy(tmp, 0, sharedSecret, offset, tmp.length);
	return tmp.length;
    }


    protected SecretKey engineGenerateSecret(String algorithm)
	    throws InvalidKeyException, NoSuchAlgorithmException,
                   IllegalStateException
    {
	byte[] tmp = engineGenerateSecret();

	try{
	    SecretKeyFactory factory =
                SecretKeyFactory.getInstance(algorithm);
	    // The raw secret goes to the named algorithm's factory as a SecretKeySpec, so whether this
	    // secret's length is accepted depends on that factory.
	    return factory.generateSecret(new SecretKeySpec(tmp, algorithm));
	} catch (InvalidKeySpecException e) {
	    throw new InvalidKeyException(e.getMessage());
	}
    }


}
