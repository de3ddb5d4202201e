package com.fensalor.security.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.SecureRandom;

/**
 * Generates RSA key pairs whose private half carries the primes p and q.
 */
public class RSAKeyPairGenerator extends KeyPairGenerator {

    /**
     * Used when initialize was never called.
     */
    private int modlen = 1024;
    private SecureRandom random;

    /**
     * Certainty for prime generation
     */
    private static final int CERTAINTY = 80;

    /**
     * Preferred public exponents
     */
    private static final BigInteger F0 = BigInteger.valueOf(3);
    private static final BigInteger F4 = BigInteger.valueOf(65537);

    private static final BigInteger ONE = BigInteger.valueOf(1);
    private static final BigInteger TWO = BigInteger.valueOf(2);

    public RSAKeyPairGenerator() {
	super("RSA");
    }

    /**
     * Initializes the key pair generator for a certain keysize.
     *
     * @param keysize the keysize. This is an
     * algorithm-specific metric, such as modulus length, specified in
     * number of bits.
     */
    public void initialize(int keysize) {
	modlen = keysize;
	random = new SecureRandom();
    }

    /**
     * Initializes the key pair generator for a certain keysize with
     * a given random source.
     *
     * @param keysize the keysize. This is an
     * algorithm-specific metric, such as modulus length, specified in
     * number of bits.
     */
    public void initialize(int keysize, SecureRandom random) {
	modlen = keysize;
	this.random = random;
	if (this.random == null)
	  this.random = new SecureRandom();
    }

    /**
     * Generates a new RSA KeyPair.
     *
     * @return a new RSA KeyPair.
     */
    public KeyPair generateKeyPair() {
	if (random == null)
	  random = new SecureRandom();
	// The bits are split between the primes: 1024 gives 512 and 512, and 1023 gives 512 and 511.
	int p1Bits = (modlen + 1) / 2;
	int q1Bits = modlen - p1Bits;
	// With certainty 80, BigInteger keeps the chance of a composite below 2^-80.
	BigInteger p = new BigInteger(p1Bits, CERTAINTY, random);
	BigInteger q;
	// q is redrawn until it differs from p.
	do {
	  q = new BigInteger(q1Bits, CERTAINTY, random);
	} while (p.equals(q));
	// After the swap, p is the larger prime.
	if (p.compareTo(q) < 0) {
	  BigInteger tmp = p;
	  p = q;
	  q = tmp;
	}
	BigInteger p1q1 = p.subtract(ONE).multiply(q.subtract(ONE));
	BigInteger e, d;
	// The search starts at 65537 and steps by 2, keeping e odd, until it is coprime to (p-1)(q-1).
	// Without that, the inverse below would not exist.
	for (e = F4; !p1q1.gcd(e).equals(ONE); e = e.add(TWO))
	   ;
	BigInteger n = p.multiply(q);
	d = e.modInverse(p1q1);
	try {
	   RSAPublicKey publicKey = new RSAPublicKey(n, e);
	   RSAPrivateCrtKey privateKey = new RSAPrivateCrtKey(n, e, d, p, q);
	   return new KeyPair(publicKey, privateKey);
	} catch (InvalidKeyException ex) {
	   // generateKeyPair declares no checked exceptions, so key construction failures are rethrown
	   // unchecked.
	   throw new ProviderException(ex.getMessage());
	}
    }
}
