/*
 * Encrypts and decrypts 16-byte blocks with RC6 using 32-bit words, as a BlockCipher subclass.
 * init must run first: it checks the key's algorithm name, and it optionally takes the round count
 * and IV from an RC5ParameterSpec. It then expands the key bytes into the schedule array, which
 * both block methods read. encrypt and decrypt each load four little-endian words, run the rounds
 * against the schedule, and store the words in the same byte order; decrypt undoes encrypt's steps
 * in reverse.
 */
package com.fensalor.security.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.RC5ParameterSpec;

/**
 * This class implements the RC6 cipher algorithm with a 32-bit word size.
 * The number of rounds can be controled via a RC5ParameterSpec object.
 */
public final class RC6 extends BlockCipher {

    /**
     * Four 32-bit words per block.
     */
    private static final int BLOCK_SIZE = 16;	// 16 bytes == 4 * word size
    /**
     * init only changes this when given an RC5ParameterSpec, so a later init without one keeps the
     * rounds from an earlier call.
     */
    private int rounds = 20;			// default number of rounds
    /**
     * Holds 2 * rounds + 4 words, for example 44 for 20 rounds; it stays null until init runs.
     */
    private int [] schedule;

    /**
     * Constructor
     */
    public RC6() { super(BLOCK_SIZE); }

    /**
     * Key initialization
     */
    protected void init(Key key, AlgorithmParameterSpec spec)
	throws InvalidKeyException, InvalidAlgorithmParameterException {
	// check key type
	if (!key.getAlgorithm().equals("RC6"))
		throw new InvalidKeyException("not an RC6 key");
	// check parameters
	if (spec instanceof RC5ParameterSpec) {
		// Only 32-bit words are supported, since every rotation below masks amounts to 5 bits.
		int wordsize = ((RC5ParameterSpec)spec).getWordSize();
		if (wordsize != 32)
		    throw new InvalidAlgorithmParameterException(
			"unsupported RC6 word size " + wordsize);
		// The schedule length follows from this value, so it must be set before the array is
		// allocated.
		rounds = ((RC5ParameterSpec)spec).getRounds();
		IV = ((RC5ParameterSpec)spec).getIV();
	}
	// retrieve the key data
	byte [] keyData = key.getEncoded();
	// Key bytes become little-endian words, and a last partial word is zero-padded. An empty
	// key leaves L empty, and the j % L.length step below then throws
	// ArithmeticException.
	int [] L = new int[(keyData.length + 3) / 4];
	// Bytes 01 02 03 04 give L[0] = 0x04030201; a 5-byte key gives two words, the second holding
	// only the fifth byte.
	for (int i = 0; i < keyData.length; i++)
		L[i / 4] |= (keyData[i] & 0xff) << (8 * (i % 4));
	// compute the key schedule array
	schedule = new int[2 * (rounds + 2)];
	schedule[0] = 0xb7e15163;		// P
	// Each entry is the previous one plus the constant, wrapping at 32 bits.
	for (int i = 1; i < schedule.length; i++)
		schedule[i] = schedule[i - 1] + 0x9e3779b9;	// Q
	// mix the S and L arrays together
	int A, B, i, j;
	A = B = i = j = 0;
	// Runs 3 * max(L.length, schedule.length) times while i and j cycle independently; a 16-byte
	// key with 20 rounds gives 3 * 44 = 132 passes.
	for (int k = 3 * (L.length > schedule.length ? L.length: schedule.length); --k >= 0; i = (i + 1) % schedule.length, j = (j + 1) % L.length) {
		A = schedule[i] = (schedule[i] + A + B) << 3 | (schedule[i] + A + B) >>> 29;
		// Rotates left by (A + B) mod 32; with amount 0 the >>> 32 acts as >>> 0, so the OR still
		// yields the unrotated value.
		B = L[j] = (L[j] + A + B) << (A + B & 0x1f) | (L[j] + A + B) >>> 32 - (A + B & 0x1f);
	}
    }

    /**
     * Block encryption
     */
    protected void encrypt(byte [] plaintext, int pOffset,
				byte [] ciphertext, int cOffset) {
	// load 16 bytes into 4 words
	int A, B, C, D, T;
	// Byte 0 becomes the lowest byte of A.
	A = (plaintext[pOffset++] & 0xff) |
		((plaintext[pOffset++] & 0xff) << 8) |
		((plaintext[pOffset++] & 0xff) << 16) |
		((plaintext[pOffset++] & 0xff) << 24);
	B = (plaintext[pOffset++] & 0xff) |
		((plaintext[pOffset++] & 0xff) << 8) |
		((plaintext[pOffset++] & 0xff) << 16) |
		((plaintext[pOffset++] & 0xff) << 24);
	C = (plaintext[pOffset++] & 0xff) |
		((plaintext[pOffset++] & 0xff) << 8) |
		((plaintext[pOffset++] & 0xff) << 16) |
		((plaintext[pOffset++] & 0xff) << 24);
	D = (plaintext[pOffset++] & 0xff) |
		((plaintext[pOffset++] & 0xff) << 8) |
		((plaintext[pOffset++] & 0xff) << 16) |
		((plaintext[pOffset++] & 0xff) << 24);
	// encrypt
	B += schedule[0];
	D += schedule[1];
	for (int i = 1; i <= rounds; i++) {
		// B * (2B + 1) wraps modulo 2^32 and is then rotated left by 5; its low 5 bits set the
		// rotation applied to the other half.
		int t = B * (2 * B + 1);
		T = t << 5 | t >>> 27;
		int u = D * (2 * D + 1);
		int U = u << 5 | u >>> 27;
		A = (A ^ T) << (U & 0x1f) | (A ^ T) >>> 32 - (U & 0x1f);
		A += schedule[2 * i];
		C = (C ^ U) << (T & 0x1f) | (C ^ U) >>> 32 - (T & 0x1f);
		C += schedule[2 * i + 1];
		// Shifts the registers so (A, B, C, D) becomes (B, C, D, A) for the next round.
		T = A;
		A = B;
		B = C;
		C = D;
		D = T;
	}
	// The last two schedule entries, at indices 2r + 2 and 2r + 3, finish the block.
	A += schedule[2 * rounds + 2];
	C += schedule[2 * rounds + 3];
	// store the result
	ciphertext[cOffset++] = (byte)A;
	ciphertext[cOffset++] = (byte)(A >>> 8);
	ciphertext[cOffset++] = (byte)(A >>> 16);
	ciphertext[cOffset++] = (byte)(A >>> 24);
	ciphertext[cOffset++] = (byte)B;
	ciphertext[cOffset++] = (byte)(B >>> 8);
	ciphertext[cOffset++] = (byte)(B >>> 16);
	ciphertext[cOffset++] = (byte)(B >>> 24);
	ciphertext[cOffset++] = (byte)C;
	ciphertext[cOffset++] = (byte)(C >>> 8);
	ciphertext[cOffset++] = (byte)(C >>> 16);
	ciphertext[cOffset++] = (byte)(C >>> 24);
	ciphertext[cOffset++] = (byte)D;
	ciphertext[cOffset++] = (byte)(D >>> 8);
	ciphertext[cOffset++] = (byte)(D >>> 16);
	ciphertext[cOffset++] = (byte)(D >>> 24);
    }

    /**
     * Block decryption
     */
    protected void decrypt(byte [] ciphertext, int cOffset,
				byte [] plaintext, int pOffset) {
	// load 16 bytes into 4 words
	int A, B, C, D, T;
	A = (ciphertext[cOffset++] & 0xff) |
		((ciphertext[cOffset++] & 0xff) << 8) |
		((ciphertext[cOffset++] & 0xff) << 16) |
		((ciphertext[cOffset++] & 0xff) << 24);
	B = (ciphertext[cOffset++] & 0xff) |
		((ciphertext[cOffset++] & 0xff) << 8) |
		((ciphertext[cOffset++] & 0xff) << 16) |
		((ciphertext[cOffset++] & 0xff) << 24);
	C = (ciphertext[cOffset++] & 0xff) |
		((ciphertext[cOffset++] & 0xff) << 8) |
		((ciphertext[cOffset++] & 0xff) << 16) |
		((ciphertext[cOffset++] & 0xff) << 24);
	D = (ciphertext[cOffset++] & 0xff) |
		((ciphertext[cOffset++] & 0xff) << 8) |
		((ciphertext[cOffset++] & 0xff) << 16) |
		((ciphertext[cOffset++] & 0xff) << 24);
	// decrypt
	C -= schedule[2 * rounds + 3];
	// Undoes the final additions before the rounds run backwards.
	A -= schedule[2 * rounds + 2];
	// Each round first reverses the register shift, so D and B again hold the values that encrypt
	// squared for T and U.
	for (int i = rounds; i >= 1; i--) {
		T = A;
		A = D;
		D = C;
		C = B;
		B = T;
		int t = D * (2 * D + 1);
		T = t << 5 | t >>> 27;
		int u = B * (2 * B + 1);
		int U = u << 5 | u >>> 27;
		// Subtracts, rotates right and then XORs, inverting encrypt's XOR, left rotation and
		// addition in reverse order.
		C = (C - schedule[2 * i + 1]) >>> (U & 0x1f) | (C - schedule[2 * i + 1]) << 32 - (U & 0x1f);
		C ^= T;
		A = (A - schedule[2 * i]) >>> (T & 0x1f) | (A - schedule[2 * i]) << 32 - (T & 0x1f);
		A ^= U;
	}
	// Removes the two additions made before the first encrypt round.
	B -= schedule[0];
	D -= schedule[1];
	// store the result
	plaintext[pOffset++] = (byte)A;
	plaintext[pOffset++] = (byte)(A >>> 8);
	plaintext[pOffset++] = (byte)(A >>> 16);
	plaintext[pOffset++] = (byte)(A >>> 24);
	plaintext[pOffset++] = (byte)B;
	plaintext[pOffset++] = (byte)(B >>> 8);
	plaintext[pOffset++] = (byte)(B >>> 16);
	plaintext[pOffset++] = (byte)(B >>> 24);
	plaintext[pOffset++] = (byte)C;
	plaintext[pOffset++] = (byte)(C >>> 8);
	plaintext[pOffset++] = (byte)(C >>> 16);
	plaintext[pOffset++] = (byte)(C >>> 24);
	plaintext[pOffset++] = (byte)D;
	plaintext[pOffset++] = (byte)(D >>> 8);
	plaintext[pOffset++] = (byte)(D >>> 16);
	plaintext[pOffset++] = (byte)(D >>> 24);
    }
}
