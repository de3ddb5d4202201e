/*
 * Produces and checks DSA signatures over exactly 20 bytes of caller-supplied data, which is used
 * directly as the message number with no hashing. An init call takes p, q and g from the key's
 * parameters, plus x for signing or y for verifying, and empties the 20-byte buffer. Update calls
 * fill that buffer. engineSign and engineVerify demand that it be exactly full, reset it, and
 * write or read the signature as a DER SEQUENCE of r and s.
 */
package com.fensalor.security.provider;

import com.fensalor.security.util.BigInt;
import com.fensalor.security.util.DerInputStream;
import com.fensalor.security.util.DerOutputStream;
import com.fensalor.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

public final class RawDSASignature extends SignatureSpi {
    private BigInteger p, q, g, y, x;
    /**
     * Fixed 20-byte input buffer; count is how many of its bytes are filled.
     */
    private byte[] buf;
    private int count;
    private SecureRandom random; // only needed for signing

    public RawDSASignature() {
        buf = new byte[20];
        count = 0;
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        // Passing null makes engineSign create its own SecureRandom on first use and keep it.
        engineInitSign(key, null);
    }

    protected void engineInitSign(PrivateKey key, SecureRandom random)
        throws InvalidKeyException {
        if (!(key instanceof DSAPrivateKey))
            throw new InvalidKeyException("not a DSA private key");
        DSAPrivateKey privateKey = (DSAPrivateKey)key;
        x = privateKey.getX();
        initialize(privateKey.getParams());
        this.random = random;
    }
  
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        if (!(key instanceof DSAPublicKey))
            throw new InvalidKeyException("not a DSA public key");
        DSAPublicKey publicKey = (DSAPublicKey)key;
        y = publicKey.getY();
        initialize(publicKey.getParams());
    }

    private void initialize(DSAParams params) {
        p = params.getP();
        q = params.getQ();
        g = params.getG();
        // Resetting count discards any bytes fed in before this re-initialisation.
        count = 0;
    }

    protected void engineUpdate(byte b) throws SignatureException {
        if (count >= 20)
            throw new SignatureException("Signature data too long");
        buf[count++] = b;
    }

    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        // The whole chunk is rejected if it would overflow the buffer. With 15 bytes buffered, a
        // 6-byte update throws and leaves count at 15.
        if (count + len > 20)
            throw new SignatureException("Signature data too long");
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    protected byte[] engineSign() throws SignatureException {
        if (count != 20)
            throw new SignatureException("Insufficient data for signature");
        // count is reset before the arithmetic, so the next signature starts from an empty buffer.
        count = 0;
        if (random == null)
            random = new SecureRandom();
        BigInteger k = null;
        int bits = q.bitLength();
        // Rejection sampling draws bitLength(q) random bits and retries until 0 < k < q, so k is
        // uniform over 1..q-1.
        do {
            k = new BigInteger(bits, random);
        } while (k.signum() <= 0 || k.compareTo(q) >= 0);
        BigInteger m = new BigInteger(1, buf);
        // r = (g^k mod p) mod q and s = k^-1 (m + x r) mod q, with the 20 buffer bytes read as the
        // unsigned number m.
        BigInteger r = g.modPow(k, p).remainder(q);
        BigInteger t = m.add(x.multiply(r));
        BigInteger s = k.modInverse(q).multiply(t).remainder(q);
        try {
            DerOutputStream tmp = new DerOutputStream();
            tmp.putInteger(new BigInt(r.toByteArray()));
            tmp.putInteger(new BigInt(s.toByteArray()));
            return new DerValue(DerValue.tag_Sequence, tmp.toByteArray()).toByteArray();
        } catch (IOException e) {
            throw new SignatureException("error encoding signature");
        }
    }

    protected boolean engineVerify(byte[] signature) throws SignatureException {
        if (count != 20)
            throw new SignatureException("Insufficient data for signature");
        count = 0;
        BigInteger r = null, s = null;
        try {
            // Parses the signature as a SEQUENCE whose first two elements are r and s. A parse
            // error becomes SignatureException rather than a false result.
            DerValue[] val = new DerInputStream(signature).getSequence(2);
            r = val[0].getInteger().toBigInteger();
            s = val[1].getInteger().toBigInteger();
        } catch (IOException e) {
            throw new SignatureException("invalid encoding for signature");
        }
        // Values outside 1..q-1 fail verification before any modular arithmetic.
        if (r.signum() <= 0 || r.compareTo(q) >= 0 || s.signum() <= 0 || s.compareTo(q) >= 0)
            return false;
        BigInteger m = new BigInteger(1, buf);
        // With w = s^-1 mod q, u1 = m w mod q and u2 = r w mod q, a valid signature gives v =
        // (g^u1 y^u2 mod p) mod q equal to r.
        BigInteger t = s.modInverse(q);
        BigInteger u1 = m.multiply(t).remainder(q);
        BigInteger u2 = r.multiply(t).remainder(q);	
        t = g.modPow(u1, p).multiply(y.modPow(u2, p));
        BigInteger v = t.remainder(p).remainder(q);
        return v.equals(r);
    }
 
    /**
     * Parameters are not supported: both setters do nothing and engineGetParameter returns null.
     */
    protected void engineSetParameter(String param, Object value) {
    }

    protected Object engineGetParameter(String param) {
        return null;
    }

    protected void engineSetParameter(AlgorithmParameterSpec param) throws InvalidParameterException {
    }
}
