/*
 * Holds a private key as a PKCS #8 PrivateKeyInfo in two forms, the parsed algorithm identifier
 * and key bytes and the full DER encoding. encode builds the encoding from the parsed parts;
 * decode goes the other way and then lets the subclass read its key bits. Only the encoding is
 * serialized, and readObject rebuilds the rest by decoding it.
 */
package com.fensalor.security.pkcs;

import com.fensalor.security.util.AlgorithmId;
import com.fensalor.security.util.BigInt;
import com.fensalor.security.util.DerInputStream;
import com.fensalor.security.util.DerOutputStream;
import com.fensalor.security.util.DerValue;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

/**
 * Base of the private keys of the provider, encoded as a PKCS #8 PrivateKeyInfo:
 * SEQUENCE { INTEGER 0, AlgorithmIdentifier, OCTET STRING key }.
 */
public abstract class PKCS8Key implements PrivateKey {
    protected transient AlgorithmId algid;
    protected transient byte[] key;
    protected byte[] encodedKey;

    /**
     * Reads the algorithm-specific key bits in {@link #key}.
     */
    protected abstract void parseKeyBits() throws InvalidKeyException;

    /**
     * Requires algid and key to be set; the version is written as 0, the only version decode
     * accepts.
     */
    protected void encode() throws InvalidKeyException {
	try {
	    DerOutputStream tmp = new DerOutputStream();
	    tmp.putInteger(new BigInt(0));
	    algid.encode(tmp);
	    tmp.putOctetString(key);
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
	    if (in.getInteger().toInt() != 0)
		throw new InvalidKeyException("unsupported PKCS#8 version");
	    algid = AlgorithmId.parse(in.getDerValue());
	    key = in.getOctetString();
	    // optional attributes [0] are skipped
	    encodedKey = encoded.clone();
	} catch (IOException e) {
	    throw new InvalidKeyException("IOException: " + e.getMessage());
	}
	// Runs outside the try, once algid, key and encodedKey are set, so a subclass's
	// InvalidKeyException reaches the caller unwrapped.
	parseKeyBits();
    }

    public String getAlgorithm() {
	return algid.getName();
    }

    public String getFormat() {
	return "PKCS#8";
    }

    public byte[] getEncoded() {
	// Returns a copy; changing it does not change this key.
	return encodedKey.clone();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
	in.defaultReadObject();
	try {
	    decode(encodedKey);
	} catch (InvalidKeyException e) {
	    throw new IOException(e.getMessage());
	}
    }
}
