/*
 * Holds an RSA private key in CRT form and keeps it in step with its DER encoding. The component
 * constructor takes the modulus, both exponents and both primes, derives the three CRT values, and
 * writes all nine integers as a DER SEQUENCE into the inherited key bytes before calling encode().
 * The byte-array constructor zeroes any key bytes already held and passes the encoding to the
 * inherited decode. parseKeyBits reads the same SEQUENCE back into the fields, and the getters
 * return the stored BigIntegers directly.
 */
package com.fensalor.security.provider;

import com.fensalor.security.pkcs.PKCS8Key;
import com.fensalor.security.util.AlgorithmId;
import com.fensalor.security.util.BigInt;
import com.fensalor.security.util.DerOutputStream;
import com.fensalor.security.util.DerValue;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

public class RSAPrivateCrtKey extends PKCS8Key
    implements java.security.interfaces.RSAPrivateCrtKey, Serializable {
    private BigInteger modulus, publicExponent, privateExponent, primeP, primeQ,
        primeExponentP, primeExponentQ, crtCoefficient;
    /**
     * Shared constant for the p-1 and q-1 subtractions below.
     */
    private static BigInteger ONE = BigInteger.valueOf(1);

    public RSAPrivateCrtKey(BigInteger modulus, BigInteger publicExponent,
        BigInteger privateExponent, BigInteger primeP, BigInteger primeQ)
        throws InvalidKeyException {
        this.modulus = modulus;
        this.publicExponent = publicExponent;
        this.privateExponent = privateExponent;
        this.primeP = primeP;
        this.primeQ = primeQ;
        // The three CRT values are computed, not accepted from the caller. With p=61, q=53 and
        // d=2753, d mod 60 = 53, d mod 52 = 49, and the inverse of 53 modulo 61 is 38, since 53*38
        // = 2014 = 33*61+1. modInverse throws ArithmeticException if q has no inverse modulo p.
        primeExponentP = privateExponent.mod(primeP.subtract(ONE));
        primeExponentQ = privateExponent.mod(primeQ.subtract(ONE));
        crtCoefficient = primeQ.modInverse(primeP);
        algid = new AlgorithmId(AlgorithmId.RSA_oid);
        try {
            DerOutputStream tmp = new DerOutputStream();
            // Version 0 leads the SEQUENCE, followed by the eight integers in the order
            // parseKeyBits reads them.
            tmp.putInteger(new BigInt(0)); // version
            tmp.putInteger(new BigInt(modulus.toByteArray()));
            tmp.putInteger(new BigInt(publicExponent.toByteArray()));
            tmp.putInteger(new BigInt(privateExponent.toByteArray()));
            tmp.putInteger(new BigInt(primeP.toByteArray()));
            tmp.putInteger(new BigInt(primeQ.toByteArray()));
            tmp.putInteger(new BigInt(primeExponentP.toByteArray()));
            tmp.putInteger(new BigInt(primeExponentQ.toByteArray()));
            tmp.putInteger(new BigInt(crtCoefficient.toByteArray()));
            // Both algid and key are assigned before encode() is called.
            key = new DerValue(DerValue.tag_Sequence, tmp.toByteArray()).toByteArray();
            encode();
        } catch (IOException e) {
            throw new InvalidKeyException("could not DER encode: " +
                e.getMessage());
        }
    }

    public RSAPrivateCrtKey(byte[] encoded) throws InvalidKeyException {
        // Overwrites with zeros any encodedKey or key arrays the object already holds, before
        // decode fills them again.
        clearOldKey();
        decode(encoded);
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    public BigInteger getPrivateExponent() {
        return privateExponent;
    }

    public BigInteger getPrimeP() {
        return primeP;
    }

    public BigInteger getPrimeQ() {
        return primeQ;
    }

    public BigInteger getPrimeExponentP() {
        return primeExponentP;
    }

    public BigInteger getPrimeExponentQ() {
        return primeExponentQ;
    }

    public BigInteger getCrtCoefficient() {
        return crtCoefficient;
    }

    private void clearOldKey() {
        if (encodedKey != null)
            for (int i = 0; i < encodedKey.length; i++)
                encodedKey[i] = 0;
        if (key != null)
            for (int i = 0; i < key.length; i++)
                key[i] = 0;
    }

    protected void parseKeyBits() throws InvalidKeyException {
        try {
            DerValue val = new DerValue(key);
            // Reads and discards the leading version integer. The eight integers after it must
            // appear in exactly the order the constructor writes them.
            val.data.getInteger();
            modulus = val.data.getInteger().toBigInteger();
            publicExponent = val.data.getInteger().toBigInteger();
            privateExponent = val.data.getInteger().toBigInteger();
            primeP = val.data.getInteger().toBigInteger();
            primeQ = val.data.getInteger().toBigInteger();
            primeExponentP = val.data.getInteger().toBigInteger();
            primeExponentQ = val.data.getInteger().toBigInteger();
            crtCoefficient = val.data.getInteger().toBigInteger();
        } catch (IOException e) {
            // Any DER read failure surfaces as InvalidKeyException with the underlying message.
            throw new InvalidKeyException("invalid key: " + e.getMessage());
        }
    }
}
