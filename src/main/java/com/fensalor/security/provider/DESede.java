/*
 * Triple-DES block cipher over 8-byte blocks, built on the DES helper class. init must run first:
 * it expands each 8-byte third of the 24-byte key into an encrypt schedule and a decrypt schedule.
 * encrypt and decrypt then chain three single-DES passes using those schedules.
 */
package com.fensalor.security.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

public final
class DESede extends BlockCipher {

    /**
     * Six 32-int key schedules, one for encryption and one for decryption per third of the key.
     * They are allocated once and overwritten by each init.
     */
    private int encKey1[], decKey1[], encKey2[], decKey2[],
	        encKey3[], decKey3[];

    public DESede () {
	// 8 is passed up as the block size in bytes.
	super(8);
	encKey1 = new int[32];
	decKey1 = new int[32];
	encKey2 = new int[32];
	decKey2 = new int[32];
	encKey3 = new int[32];
	decKey3 = new int[32];
    }


    protected int engineGetKeySize(Key key)
	    throws InvalidKeyException
    {
	if (key.getEncoded().length != 24) {
	    throw new InvalidKeyException();
	}
	return 112;
    }


    /*
     * Initialize the algorithm with the appropriate key information
     */
    protected void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException
    {
        if (!key.getAlgorithm().equals("DESede")) {
	    throw new InvalidKeyException("not a DESede key");
	}
        byte keyval[] = key.getEncoded();

	// Offsets 0, 8 and 16 pick out the three 8-byte subkeys, so keyval must hold at least 24
	// bytes.
	DES.initKey(keyval, 0, encKey1, true);
	DES.initKey(keyval, 0, decKey1, false);
	DES.initKey(keyval, 8, encKey2, true);
	DES.initKey(keyval, 8, decKey2, false);
	DES.initKey(keyval, 16, encKey3, true);
	DES.initKey(keyval, 16, decKey3, false);
	return;
    }


    /**
     * Encipher a block using DESede.
     */
    protected void encrypt(byte[] plain, int plainOffset,
			   byte[] cipher, int cipherOffset)
    {
        // Encrypts with key 1, decrypts with key 2, then encrypts with key 3. The second and third
        // passes work in place in the output buffer.
        DES.des(plain, plainOffset, cipher, cipherOffset, encKey1);
        DES.des(cipher, cipherOffset, cipher, cipherOffset, decKey2);
        DES.des(cipher, cipherOffset, cipher, cipherOffset, encKey3);

        return;
    }


    /**
     * Decipher a block using DESede.
     */
    protected void decrypt(byte[] cipher, int cipherOffset,
			   byte[] plain, int plainOffset)
    {
        // Undoes encrypt in reverse order: decrypt with key 3, encrypt with key 2, decrypt with
        // key 1. After the first pass it works in place in the plaintext buffer.
        DES.des(cipher, cipherOffset, plain, plainOffset, decKey3);
        DES.des(plain, plainOffset, plain, plainOffset, encKey2);
        DES.des(plain, plainOffset, plain, plainOffset, decKey1);

        return;
    }

}
