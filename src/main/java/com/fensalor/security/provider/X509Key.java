/*
 * Holds a public key as an X.509 SubjectPublicKeyInfo both parsed, as algorithm identifier and key
 * bits, and as its DER encoding. decode parses an encoding, rejecting bytes left over inside the
 * sequence, then hands the key bits to the subclass; encode goes the other way. Serialization
 * keeps only the encoding, and readObject decodes it again.
 */
package com.fensalor.security.provider;

import com.fensalor.security.util.AlgorithmId;
import com.fensalor.security.util.DerInputStream;
import com.fensalor.security.util.DerOutputStream;
import com.fensalor.security.util.DerValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.PublicKey;

/**
 * Base of the public keys of this provider, encoded as an X.509 SubjectPublicKeyInfo:
 * SEQUENCE { AlgorithmIdentifier, BIT STRING key }.
 */
public abstract class X509Key implements PublicKey {
    protected transient AlgorithmId algid;
    protected transient byte[] key;
    protected byte[] encodedKey;

    /**
     * Reads the algorithm-specific key bits in {@link #key}.
     */
    protected abstract void parseKeyBits() throws InvalidKeyException;

    /**
     * Builds {@link #encodedKey} from {@link #algid} and {@link #key}.
     */
    protected void encode() throws InvalidKeyException {
	try {
	    DerOutputStream tmp = new DerOutputStream();
	    algid.encode(tmp);
	    tmp.putBitString(key);
	    encodedKey = new DerValue(DerValue.tag_Sequence, tmp.toByteArray()).toByteArray();
	} catch (IOException e) {
	    throw new InvalidKeyException("could not DER encode: " + e.getMessage());
	}
    }

    protected void decode(byte[] encoded) throws InvalidKeyException {
	try {
	    DerValue val = new DerValue(encoded);
	    if (val.tag != DerValue.tag_Sequence)
		throw new InvalidKeyException("invalid key format");
	    DerInputStream in = val.data;
	    algid = AlgorithmId.parse(in.getDerValue());
	    key = in.getBitString();
	    // Anything after the BIT STRING inside the sequence makes the encoding invalid.
	    if (in.available() != 0)
		throw new InvalidKeyException("excess key data");
	    encodedKey = encoded.clone();
	} catch (IOException e) {
	    throw new InvalidKeyException("IOException: " + e.getMessage());
	}
	// Called after the try block, once algid, key and encodedKey are set, so a subclass error
	// reaches the caller as its own InvalidKeyException.
	parseKeyBits();
    }

    public String getAlgorithm() {
	return algid.getName();
    }

    public String getFormat() {
	return "X.509";
    }

    public byte[] getEncoded() {
	return encodedKey.clone();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	in.defaultReadObject();
	try {
	    decode(encodedKey);
	} catch (InvalidKeyException e) {
	    // A decoding error is rethrown as IOException, which readObject declares, carrying only
	    // the message.
	    throw new IOException(e.getMessage());
	}
    }
}
