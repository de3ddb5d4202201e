/*
 * Holds an RSA public key as a modulus and public exponent, together with its DER form. The
 * component constructor writes both numbers as a two-integer DER SEQUENCE into the inherited key
 * bytes, tags it with the RSAEncryption algorithm identifier and calls encode(). The byte-array
 * constructor passes an encoding to the inherited decode, and parseKeyBits reads the modulus and
 * then the exponent back out of the key bytes.
 */
package com.fensalor.security.provider;

import com.fensalor.security.util.AlgorithmId;
import com.fensalor.security.util.BigInt;
import com.fensalor.security.util.DerOutputStream;
import com.fensalor.security.util.DerValue;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

public class RSAPublicKey extends X509Key
    implements java.security.interfaces.RSAPublicKey, Serializable {
    private BigInteger modulus, publicExponent;

    public RSAPublicKey(BigInteger modulus, BigInteger publicExponent)
        throws InvalidKeyException {
        this.modulus = modulus;
        this.publicExponent = publicExponent;
        algid = new AlgorithmId(AlgorithmId.RSAEncryption_oid);    
        try {
            DerOutputStream tmp = new DerOutputStream();
            tmp.putInteger(new BigInt(modulus.toByteArray()));
            tmp.putInteger(new BigInt(publicExponent.toByteArray()));
            key = new DerValue(DerValue.tag_Sequence, tmp.toByteArray()).toByteArray();
            encode();
        } catch (IOException e) {
            throw new InvalidKeyException("could not DER encode: " +
                e.getMessage());
        }
    } 
  
    public RSAPublicKey(byte[] encoded) throws InvalidKeyException {
        decode(encoded);
    }

    public BigInteger getModulus() {
        return modulus;
    }

    public BigInteger getPublicExponent() {
        return publicExponent;
    }

    protected void parseKeyBits() throws InvalidKeyException {
        try {
            // The modulus is read first and the exponent second, matching the constructor's
            // writes. A read failure becomes InvalidKeyException.
            DerValue val = new DerValue(key);
            modulus = val.data.getInteger().toBigInteger();
            publicExponent = val.data.getInteger().toBigInteger();
        } catch (IOException e) {
            throw new InvalidKeyException("Invalid key: " +
                e.getMessage());
        }
    }
}
