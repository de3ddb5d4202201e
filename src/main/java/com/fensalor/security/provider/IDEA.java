/*
 * Implements the IDEA block cipher on 8-byte blocks with a 16-byte key. init expands the key into
 * 52 16-bit encryption subkeys and derives the matching decryption subkeys, so encrypt and decrypt
 * run the same idea routine and differ only in the subkey array. The arithmetic uses XOR, addition
 * modulo 65536 and mul, which multiplies modulo 65537 with 0 standing for 65536. init must be
 * called before either direction is used.
 */
package com.fensalor.security.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

/**
* 国际数据加密算法算法的实现。
**/

public final class IDEA extends BlockCipher {
	/** IDEA算法的块长度（以字节为单位）。*/
	private static final int BLOCK_SIZE = 8;

	/** IDEA算法的循环次数。*/
	private static final int ROUNDS = 8;

	/** IDEA算法的密钥长度（以字节为单位）。*/
	private static final int KEY_LENGTH = 16;

	/** 子密钥长度。*/
	private static final int SUBKEY_LENGTH =  ROUNDS * 6 + 4;

	private short[] encKey;	//加密密钥。
	private short[] decKey;	//解密密钥。

	public IDEA() {
		super(BLOCK_SIZE);
	}

	protected void init(Key key, AlgorithmParameterSpec spec) throws InvalidKeyException {
		if(!key.getAlgorithm().equals("IDEA")) {
			throw new InvalidKeyException("not an IDEA key");
		}

		byte[] keyBytes = key.getEncoded();
		// Only exactly 16 bytes are accepted; each pair of bytes becomes one big-endian subkey
		// below.
		if(keyBytes.length != KEY_LENGTH) {
			throw new InvalidKeyException("invalid key length");
		}

		/** 前8个子密钥直接取自密钥。*/		
		encKey = new short[SUBKEY_LENGTH];
		encKey[0] = (short)(((keyBytes[0] & 0x00FF) << 8) | (keyBytes[1] & 0x00FF));
		encKey[1] = (short)(((keyBytes[2] & 0x00FF) << 8) | (keyBytes[3] & 0x00FF));
		encKey[2] = (short)(((keyBytes[4] & 0x00FF) << 8) | (keyBytes[5] & 0x00FF));
		encKey[3] = (short)(((keyBytes[6] & 0x00FF) << 8) | (keyBytes[7] & 0x00FF));
		encKey[4] = (short)(((keyBytes[8] & 0x00FF) << 8) | (keyBytes[9] & 0x00FF));
		encKey[5] = (short)(((keyBytes[10] & 0x00FF) << 8) | (keyBytes[11] & 0x00FF));
		encKey[6] = (short)(((keyBytes[12] & 0x00FF) << 8) | (keyBytes[13] & 0x00FF));
		encKey[7] = (short)(((keyBytes[14] & 0x00FF) << 8) | (keyBytes[15] & 0x00FF));

		/** 其余子密钥由前面的子密钥循环左移25位得到。*/
		int i = 0;
		// Each new word is 16 bits of the key rotated left by 25: word a shifted left 9, joined
		// with the top 9 bits of the next word b. i runs 1 to 8 within a group, and k moves on by
		// 8 when i reaches 8. Trace: encKey[8] comes from encKey[1] and encKey[2], encKey[15] from
		// encKey[0] and encKey[1], then encKey[16] from encKey[9] and encKey[10]. The mask drops
		// the sign bits that >>> leaves after the short is widened.
		for(int j = 8, k = 0; j < SUBKEY_LENGTH; j++) {
			i++;
			encKey[i + 7 + k] = (short)(encKey[(i & 7) + k] << 9 | encKey[((i + 1) & 7) + k] >>> 7 & 0x01FF);
			k += (i & 8);
			i &= 7;
		} 

		/** 计算解密密钥。*/
		decKey = new short[SUBKEY_LENGTH];
		// Decryption subkeys are filled from the end down. Multiplicative subkeys become their
		// inverses modulo 65537, additive ones their negatives modulo 65536, and each round's two
		// MA subkeys are copied unchanged. Inner rounds swap the two additive subkeys, but the
		// first and last groups do not; e.g. decKey[42..45] are inv(encKey[6]), -encKey[8],
		// -encKey[7], inv(encKey[9]). deKeyIndex ends at -1 once all 52 are written.
		int enKeyIndex = 4;
		int deKeyIndex = SUBKEY_LENGTH - 1;

		decKey[deKeyIndex--] = inv(encKey[3]);
		decKey[deKeyIndex--] = (short)-encKey[2];
		decKey[deKeyIndex--] = (short)-encKey[1];
		decKey[deKeyIndex--] = inv(encKey[0]);

		for(int rounds = 1; rounds < ROUNDS; rounds++) {
			decKey[deKeyIndex--] = encKey[enKeyIndex + 1];
			decKey[deKeyIndex--] = encKey[enKeyIndex ];

			decKey[deKeyIndex--] = inv(encKey[enKeyIndex + 5]);
			decKey[deKeyIndex--] = (short)-encKey[enKeyIndex + 3];
			decKey[deKeyIndex--] = (short)-encKey[enKeyIndex + 4];
			decKey[deKeyIndex--] = inv(encKey[enKeyIndex + 2]);

			enKeyIndex += 6;
		}
		decKey[deKeyIndex--] = encKey[enKeyIndex + 1];
		decKey[deKeyIndex--] = encKey[enKeyIndex + 0];
		decKey[deKeyIndex--] = inv(encKey[enKeyIndex + 5]);
		decKey[deKeyIndex--] = (short)-encKey[enKeyIndex + 4];
		decKey[deKeyIndex--] = (short)-encKey[enKeyIndex + 3];
		decKey[deKeyIndex--] = inv(encKey[enKeyIndex + 2]);
	}

	protected void encrypt(byte[] input, int inOff, byte[] out, int outOff) {
		idea(input, inOff, out, outOff, encKey);
	}

	protected void decrypt(byte[] input, int inOff, byte[] out, int outOff) {
		idea(input, inOff, out, outOff, decKey);
	}

	/**
	* 辅助方法实现加密和解密。
	* @param input 要加密或解密的数据。
	* @param inOff 要加密或解密的起始位置。
	* @param out 加密或解密后的输出数据。
	* @param outOff 加密或解密后输出数据的起始位置。
	* @param key 加密或解密的密钥。
	**/

	private static void idea(byte[] input, int inOff, byte[] out, int outOff, short[] key) {
		short x1 = (short)(((input[inOff++] & 0x00FF) << 8) | (input[inOff++] & 0x00FF));
		short x2 = (short)(((input[inOff++] & 0x00FF) << 8) | (input[inOff++] & 0x00FF));
		short x3 = (short)(((input[inOff++] & 0x00FF) << 8) | (input[inOff++] & 0x00FF));
		short x4 = (short)(((input[inOff++] & 0x00FF) << 8) | (input[inOff++] & 0x00FF));

		int j = 0;
		// Eight rounds of six subkeys each, then four for the output step: 8*6+4 = 52 subkeys in
		// all.
		for(int round = ROUNDS; --round >= 0;) {
			short t1 = mul(x1, key[j++]);
			short t2 = (short)(x2 + key[j++]);
			short t3 = (short)(x3 + key[j++]);
			short t4 = mul(x4, key[j++]);
			short t5 = t3;

			t3 = mul(t1 ^ t3, key[j++]);
			short t6 = t2;
			// mul masks its arguments, so the unbounded int sum here is reduced modulo 65536
			// inside it.
			t2 = mul((t2 ^ t4) + t3, key[j++]);
			short t7 = (short)(t3 + t2);

			x1 = (short)(t1 ^ t2);
			x4 = (short)(t4 ^ t7);
			x2 = (short)(t2 ^ t5);
			x3 = (short)(t7 ^ t6);
		}

		// The middle words are written as x3 then x2, which undoes the swap made at the end of the
		// last round.
		short t1 = mul(x1, key[j++]);					
		out[outOff++] = (byte)(t1 >>> 8);
		out[outOff++] = (byte)t1;

		short t3 = (short)(x3 + key[j++]);						
		out[outOff++] = (byte)(t3 >>> 8);
		out[outOff++] = (byte)t3;

		short t2 = (short)(x2 + key[j++]);						
		out[outOff++] = (byte)(t2 >>> 8);
		out[outOff++] = (byte)t2;

		short t4 = mul(x4, key[j]);					
		out[outOff++] = (byte)(t4 >>> 8);
		out[outOff++] = (byte)t4;
	}

	/**
	* 对两个short数进行模65537乘法运算。
	* @param x 第一个乘数。
	* @param y 第二个乘数。
	* @return 两个乘数的乘积。
	**/

	private static short mul(int x, int y) {
		int n;

		// A zero word stands for 65536, which is -1 modulo 65537, so the product is -y, that is 1
		// - y in 16 bits.
		if((n = x & 0xFFFF) == 0) {
			return (short)(1 - y);
		}

		int m;
		if((m = y & 0xFFFF) == 0)  {
			return (short)(1 - n);
		}

		// n*m can exceed the int range, but the unsigned shift and the mask still read the right
		// 32 bits. Since 65536 is -1 modulo 65537, the product is l - h, plus 65537 (1 in 16 bits)
		// when that is negative. Example: 0x8000 * 0x8000 gives l = 0 and h = 0x4000, so the
		// result is 0xC001.
		int p = n * m;
		int l = p & 0xFFFF;
		int h = p >>> 16;

		return (short)(l - h + (l < h ? 1 : 0));
	}

	/**
	* 求一个short数的乘法逆。
	* @param s 要求乘法逆的数。
	* @return 求得的逆。
	**/

	private static short inv(short s) {
		int t0 = s & 0xFFFF;
		// 0 (meaning 65536, that is -1) and 1 are their own inverses.
		if(t0 <= 1) {
			return (short) t0;
		}
		// Extended Euclid on 65537 and t0, keeping the coefficients in t1 and y. Example: s = 2
		// gives t1 = 32768 and remainder 1, so the result is 1 - 32768, which as a short is 32769,
		// and 2 * 32769 = 65538, that is 1 modulo 65537.
		int t1 = 0x10001 / t0;
		int n;
		int y;

		if((n = (0x10001 % t0)) == 1) {
			return (short)(1 - t1);
		}

		for(y = 1; ; ) {
			int t2 = t0 / n;
			t0 %= n;
			y += t2 * t1;

			if(t0 == 1) {
				return (short)y;
			}

			t2 = n / t0;
			n %= t0;
			t1 += t2 * y;
			if(n == 1) {
				return (short)(1 - t1);
			}
		}
	}
}
