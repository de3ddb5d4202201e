package com.fensalor.security.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.RC5ParameterSpec;

/**
  * RC5 block cipher with 32-bit words.
 */

public final class RC5 extends BlockCipher {
    /** Block size in bytes. */
    private static final int BLOCK_SIZE = 8;

    /** Expanded key table. */
    private int[] S;

    /** Round count. */
    private int rounds = 12;

    public RC5() {
	super(BLOCK_SIZE);
    }

    /**
      * Initialize engine.
      *
      * @param key cipher key.
      * @param params cipher parameters.
      */
    protected void init(Key key, AlgorithmParameterSpec params)
	throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	if (!key.getAlgorithm().equals("RC5")) {
	    throw new InvalidKeyException("not an RC5 key");
	}

	if (params instanceof RC5ParameterSpec) {
	    int word_size = ((RC5ParameterSpec)params).getWordSize();
	    if (word_size != 32) {
		throw new InvalidAlgorithmParameterException
		    ("unsupported RC5 word size " + word_size);
	    }
	    rounds = ((RC5ParameterSpec)params).getRounds();
	    IV = ((RC5ParameterSpec)params).getIV();
	}

	byte[] keyBytes = key.getEncoded();

	int i, j, k, A, B, l;

	int u = 4; // bytes/word
	int c = Math.max(1, (keyBytes.length + u - 1)/u);
	int[] ws = new int[c];
	for (i = 0; i < keyBytes.length; i++) {
	    ws[i/u] |= (keyBytes[i] & 0xff) << (8*(i%u));
	}

	S = new int[2*(rounds + 1)];

	S[0] = 0xB7E15163;
	for( i=1; i<S.length; i++ ) {
	    S[i] = S[i-1] + 0x9E3779B9;
	}

	for(i=j=0, A=B=0, k=3*((ws.length>S.length)?ws.length:S.length);
	    --k>=0;) {
	    A = S[i] = (S[i]+A+B << 3) | ((S[i]+A+B) >>> (32-3));
	    B = ws[j] = (ws[j]+A+B << (A+B&0x1F)) |
		((ws[j]+A+B) >>> (32-(A+B&0x1F)));
	    i = (i+1)%S.length;
	    j = (j+1)%ws.length;
	}
    }

    /**
     * Encrypt a block in buffer 'in' at offset 'inOff' and copy the result
     * to buffer 'out' at offset 'outOff'.  Length of input is assumed
     * to be the engine's block size.
     *
     * @param in byte array containing input data.
     * @param inOff offset into 'in' to start copying data.
     * @param out byte array in which to store the result.
     * @param outOff offset into 'out' to start copying data.
     */
    protected void encrypt(byte[] in, int inOff, byte[] out, int outOff) {
	int A = (in[inOff++] & 0xff) | ((in[inOff++] & 0xff)<<8) |
	    ((in[inOff++] & 0xff)<<16) | ((in[inOff++] & 0xff)<<24),
	    B = (in[inOff++] & 0xff) | ((in[inOff++] & 0xff)<<8) |
	    ((in[inOff++] & 0xff)<<16) | ((in[inOff++] & 0xff)<<24);
	int t, u;
	A += S[0];
	B += S[1];
	for (int i = 1; i <= rounds; i++) {
	    t = A ^ B;
	    A = (t << (B & 0x1F) | t >>> (32-(B & 0x1F))) + S[2*i];
	    u = B ^ A;
	    B = (u << (A & 0x1F) |
		 u >>> (32-(A & 0x1F))) + S[2*i+1];
	}

	out[outOff++] = (byte)A;
	out[outOff++] = (byte)(A>>>8);
	out[outOff++] = (byte)(A>>>16);
	out[outOff++] = (byte)(A>>>24);
	out[outOff++] = (byte)B;
	out[outOff++] = (byte)(B>>>8);
	out[outOff++] = (byte)(B>>>16);
	out[outOff++] = (byte)(B>>>24);
    }

    /**
     * Decrypt a block in buffer 'in' at offset 'inOff' and copy the result
     * to buffer 'out' at offset 'outOff'.  Length of input is assumed
     * to be the engine's block size.
     *
     * @param in byte array containing input data.
     * @param inOff offset into 'in' to start copying data.
     * @param out byte array in which to store the result.
     * @param outOff offset into 'out' to start copying data.
     */
    protected void decrypt(byte[] in, int inOff, byte[] out, int outOff) {
	int A = (in[inOff++] & 0xff) | ((in[inOff++] & 0xff)<<8) |
	    ((in[inOff++] & 0xff)<<16) | ((in[inOff++] & 0xff)<<24),
	    B = (in[inOff++] & 0xff) | ((in[inOff++] & 0xff)<<8) |
	    ((in[inOff++] & 0xff)<<16) | ((in[inOff++] & 0xff)<<24);
	int t, u;
	for (int i = rounds; i >= 1; i--) {
	    t = B -S[2*i+1];
	    B = (t >>> (A & 0x1F) | t << (32-(A& 0x1F))) ^ A;
	    u = A-S[2*i];
	    A = (u >>> (B & 0x1F) |
		 u << (32-(B & 0x1F))) ^ B;
	}
	B -= S[1];
	A -= S[0];

	out[outOff++] = (byte)A;
	out[outOff++] = (byte)(A>>>8);
	out[outOff++] = (byte)(A>>>16);
	out[outOff++] = (byte)(A>>>24);
	out[outOff++] = (byte)B;
	out[outOff++] = (byte)(B>>>8);
	out[outOff++] = (byte)(B>>>16);
	out[outOff++] = (byte)(B>>>24);
    }

}
