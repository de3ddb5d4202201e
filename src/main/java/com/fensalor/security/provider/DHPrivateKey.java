/*
 * Diffie-Hellman private key built on PKCS8Key. The value constructor records x, builds a
 * DHAlgorithmId from p, g and l, stores x as DER key bits and encodes. The byte-array constructor
 * goes through decode, and parseKeyBits reads x back from the key bits. getParams rebuilds p, g
 * and l from the algorithm identifier.
 */
package com.fensalor.security.provider;

import com.fensalor.security.pkcs.PKCS8Key;
import com.fensalor.security.util.DerInputStream;
import com.fensalor.security.util.DerValue;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHParameterSpec;

public class DHPrivateKey extends PKCS8Key
                          implements javax.crypto.interfaces.DHPrivateKey,
                                     Serializable {

    private BigInteger x;

    public DHPrivateKey(BigInteger x, BigInteger p, BigInteger g, int l)
	    throws InvalidKeyException
    {
	try {
	    this.x = x;
	    algid = new DHAlgorithmId(p, g, l);
	    // The key bits are the DER encoding of x alone; p and g are carried only in the algorithm
	    // identifier.
	    key = new DerValue(DerValue.tag_Integer,
                               x.toByteArray()).toByteArray();
	    encode();
	} catch (IOException e) {
	    throw new InvalidKeyException("could not DER encode: " +
                                          e.getMessage());
	}
    }


    public DHPrivateKey (byte[] encoded) throws InvalidKeyException {
       decode(encoded);
    }


    public BigInteger getX() {
       return this.x;
    }


    public DHParameterSpec getParams() {
	try {
	    AlgorithmParameters algParams = algid.getParameters();
	    // Returns null, rather than throwing, when the identifier has no parameters or they cannot
	    // be read as a DHParameterSpec.
	    if (algParams == null) return null;
	    return algParams.getParameterSpec(DHParameterSpec.class);
	} catch (InvalidParameterSpecException e) {
	    return null;
	}
    }


    protected void parseKeyBits() throws InvalidKeyException {
	try {
	    DerInputStream in = new DerInputStream(key);
	    // x is the first DER INTEGER in the key bits. An IOException becomes InvalidKeyException
	    // with the reader's message appended.
	    x = in.getInteger().toBigInteger();
	} catch (IOException e) {
	    throw new InvalidKeyException("Invalid key: x value\n" +
                                          e.getMessage());
	}
    }


}
