package com.fensalor.security.pkcs;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.PBEParameterSpec;

/**
 * The key derivation of PKCS #12 password-based encryption (PKCS #12 v1.0, appendix B.2).
 */
public final class PKCS12 {
    /** Derives key material. */
    public static final int KEY_MATERIAL = 1;
    /** Derives an initial vector. */
    public static final int IV_MATERIAL = 2;
    /** Derives a MAC key. */
    public static final int MAC_MATERIAL = 3;

    private PKCS12() {
    }

    /**
     * Derives bits of material of the given kind from a password key and PBE parameters.
     *
     * @param id     1 for key material, 2 for an IV, 3 for a MAC key
     * @param pbeKey a "PBE" key whose encoding is the password, two bytes a character, or
     *               another PBE key whose encoding is the ASCII password
     * @param pbeParams the salt and the iteration count (a PBEParameterSpec)
     * @param md     the digest to use (SHA-1 in the PKCS #12 algorithms)
     * @param bits   the number of bits wanted
     */
    public static byte[] generateKey(int id, Key pbeKey, AlgorithmParameterSpec pbeParams,
	    MessageDigest md, int bits)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	if (pbeKey == null || pbeKey.getEncoded() == null
	    || !pbeKey.getAlgorithm().regionMatches(true, 0, "PBE", 0, 3))
	    throw new InvalidKeyException("not a PBE key");
	if (!(pbeParams instanceof PBEParameterSpec))
	    throw new InvalidAlgorithmParameterException("not a PBE parameter spec");

	byte[] salt = ((PBEParameterSpec)pbeParams).getSalt();
	int count = ((PBEParameterSpec)pbeParams).getIterationCount();

	// the password as a BMPString with its two zero bytes at the end
	byte[] pw = pbeKey.getEncoded();
	if (!"PBE".equals(pbeKey.getAlgorithm())) {
	    // the ASCII password of another provider's PBE key (e.g. "PBEWithMD5AndDES")
	    byte[] bmp = new byte[pw.length * 2];
	    for (int i = 0; i < pw.length; i++)
		bmp[2 * i + 1] = pw[i];
	    pw = bmp;
	}
	byte[] password = new byte[pw.length + 2];
	System.arraycopy(pw, 0, password, 0, pw.length);

	int u = md.getDigestLength();
	int v = u > 32 ? 128 : 64;
	int n = (bits + 7) / 8;

	byte[] d = new byte[v];
	for (int i = 0; i < v; i++)
	    d[i] = (byte)id;

	byte[] s = fill(salt, v);
	byte[] p = fill(password, v);
	byte[] in = new byte[s.length + p.length];
	System.arraycopy(s, 0, in, 0, s.length);
	System.arraycopy(p, 0, in, s.length, p.length);

	byte[] result = new byte[n];
	byte[] b = new byte[v];
	for (int done = 0; done < n; ) {
	    md.reset();
	    md.update(d);
	    md.update(in);
	    byte[] a = md.digest();
	    for (int r = 1; r < count; r++)
		a = md.digest(a);

	    int len = Math.min(u, n - done);
	    System.arraycopy(a, 0, result, done, len);
	    done += len;
	    if (done >= n)
		break;

	    for (int i = 0; i < v; i++)
		b[i] = a[i % u];
	    // each v-byte block of I becomes (I_j + B + 1) mod 2^(8v)
	    for (int j = 0; j < in.length; j += v) {
		int carry = 1;
		for (int k = v - 1; k >= 0; k--) {
		    int sum = (in[j + k] & 0xff) + (b[k] & 0xff) + carry;
		    in[j + k] = (byte)sum;
		    carry = sum >>> 8;
		}
	    }
	}
	return result;
    }

    /**
     * Repeats data to the next multiple of v bytes (none for empty data).
     */
    private static byte[] fill(byte[] data, int v) {
	if (data.length == 0)
	    return data;
	byte[] out = new byte[v * ((data.length + v - 1) / v)];
	for (int i = 0; i < out.length; i++)
	    out[i] = data[i % data.length];
	return out;
    }
}
