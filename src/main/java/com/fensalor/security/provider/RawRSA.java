/*
 * Performs textbook RSA with no padding as a block cipher SPI. engineInit reads the modulus and
 * the public or private exponent, plus the CRT values when the key offers them, and fixes the
 * block sizes from the modulus length. Update calls gather input into a one-block buffer,
 * transform each full block through performOp and rsa, and keep the remainder. engineDoFinal then
 * handles the last partial block. Encryption reads blocks one byte shorter than the modulus and
 * writes full-length blocks; decryption does the reverse.
 */
package com.fensalor.security.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public class RawRSA extends CipherSpi {
    private int state;
    private Key key;
    private int keySize, inputBlockSize, outputBlockSize;
    private byte[] buffer;
    private int bufferLen;
    /**
     * p, q, p1, q1 and u stay null unless the key is a CRT private key. rsa uses that null to
     * choose the plain modPow path.
     */
    private BigInteger modulus, exponent, p, q, p1, q1, u;

    /**
     * Every call throws, whatever mode or padding name is passed.
     */
    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException(mode + " not supported");
    }

    public void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException(padding + " not supported");
    }

    protected int engineGetBlockSize() {
        return inputBlockSize;
    }

    protected int engineGetOutputSize(int inputLen) {
        // Rounds the total pending input up to whole blocks. With a 1024-bit modulus in encrypt
        // mode (127 bytes in, 128 out), 200 new bytes and none buffered give (200+126)/127 = 2
        // blocks, so 256 bytes.
        return (inputLen + bufferLen + inputBlockSize - 1) / inputBlockSize * outputBlockSize;
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        if (key instanceof java.security.interfaces.RSAPublicKey)
            return ((java.security.interfaces.RSAPublicKey)key).getModulus().bitLength();
        else if (key instanceof RSAPrivateKey)
            return ((RSAPrivateKey)key).getModulus().bitLength();
        else
            throw new InvalidKeyException("not an RSA key");
    }

    protected byte[] engineGetIV() {
        return null;
    }

    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    protected void engineInit(int state, Key key, SecureRandom random) throws InvalidKeyException {
        this.key = key;
        if (key instanceof java.security.interfaces.RSAPublicKey) {
            java.security.interfaces.RSAPublicKey publicKey = (java.security.interfaces.RSAPublicKey)key;
            modulus = publicKey.getModulus();
            exponent = publicKey.getPublicExponent();
            // The CRT fields are cleared on every init, so a public key never reuses primes left
            // over from an earlier private key.
            p = q = p1 = q1 = u = null;
        } else if (key instanceof RSAPrivateKey) {
            RSAPrivateKey privateKey = (RSAPrivateKey)key;
            modulus = privateKey.getModulus();
            exponent = privateKey.getPrivateExponent();
            p = q = p1 = q1 = u = null;
            if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
                java.security.interfaces.RSAPrivateCrtKey privateCrtKey = (java.security.interfaces.RSAPrivateCrtKey)key;
                p = privateCrtKey.getPrimeP();
                q = privateCrtKey.getPrimeQ();
                p1 = privateCrtKey.getPrimeExponentP();
                q1 = privateCrtKey.getPrimeExponentQ();
                u = privateCrtKey.getCrtCoefficient();
            }
        } else
            throw new InvalidKeyException("not an RSA key");
        // Any state other than ENCRYPT_MODE gets decryption block sizes.
        this.state = state;
        // Modulus length in whole bytes: a 1024-bit modulus gives 128, a 1025-bit one gives 129.
        keySize = (modulus.bitLength() + 7) / 8;
        if (this.state == Cipher.ENCRYPT_MODE) {
            // One byte shorter than the modulus keeps every input value below 2^(8(keySize-1)),
            // which is at most the modulus. So performOp's range check cannot fire while
            // encrypting.
            inputBlockSize = keySize - 1; // upper boundary
            outputBlockSize = keySize;
        } else {
            inputBlockSize = keySize;
            // Decrypted values are written into keySize-1 bytes; performOp keeps only the
            // low-order bytes of a longer result.
            outputBlockSize = keySize - 1; // upper boundary
        }
        buffer = new byte[inputBlockSize];
        bufferLen = 0;
    }

    protected void engineInit(int state, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        engineInit(state, key, random);
    }

    protected void engineInit(int state, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        engineInit(state, key, random);
    }

    protected byte[] engineUpdate(byte[] buf, int offset, int len) {
        try {
            // Only complete blocks are counted here; the partial remainder waits in buffer.
            byte[] out = new byte[(len + bufferLen) / inputBlockSize * outputBlockSize];
            int outlen = engineUpdate(buf, offset, len, out, 0);
            assert(outlen == out.length);
            return out;
        } catch (ShortBufferException e) {
            return null;
        }
    }

    protected int engineUpdate(byte[] buf, int offset, int len, byte[] out, int outOffset)
        throws ShortBufferException {
        int totalLen = 0;
        // The first block needs only enough bytes to top up what is already buffered. With
        // 127-byte blocks, 100 bytes buffered and 200 new, it takes 27, then one full block of
        // 127, and keeps the last 46.
        int blockLen = inputBlockSize - bufferLen;
        while (len >= blockLen) {
            System.arraycopy(buf, offset, buffer, bufferLen, blockLen);
            performOp(out, outOffset);
            offset += blockLen;
            len -= blockLen;
            outOffset += outputBlockSize;
            totalLen += outputBlockSize;
            blockLen = inputBlockSize;
            bufferLen = 0;
        }
        System.arraycopy(buf, offset, buffer, bufferLen, len);
        bufferLen += len;
        return totalLen;
    }

    protected byte[] engineDoFinal(byte[] buf, int offset, int len)
        throws IllegalBlockSizeException, BadPaddingException {
        try {
            byte[] out = new byte[engineGetOutputSize(len)];
            int outlen = engineDoFinal(buf, offset, len, out, 0);
            assert(outlen == out.length);
            return out;
        } catch (ShortBufferException e) {
            return null;
        }
    }

    protected int engineDoFinal(byte[] buf, int offset, int len, byte[] out, int outOffset)
        throws IllegalBlockSizeException, BadPaddingException, ShortBufferException {
        int totalLen = engineUpdate(buf, offset, len, out, outOffset);
        if (bufferLen == 0) // no partial block left
            return totalLen;
        // The loop in engineUpdate consumes every complete block, so any leftover here is shorter
        // than a block. In decrypt mode that throws. In encrypt mode the tail is zero-filled,
        // overwriting stale bytes from the previous block, which pads the value on the right.
        if (bufferLen != inputBlockSize) {
            if (state == Cipher.DECRYPT_MODE)
                throw new IllegalBlockSizeException("input length is not a multiple of block size");
            else
                Arrays.fill(buffer, bufferLen, buffer.length, (byte)0);
        }
        performOp(out, outOffset + totalLen);
        bufferLen = 0;
        totalLen += outputBlockSize;
        return totalLen;
    }

    private void performOp(byte[] out, int outOffset) {
        // Reads the buffer as an unsigned big-endian number. A value at or above the modulus is
        // rejected.
        BigInteger n = new BigInteger(1, buffer);
        if (n.compareTo(modulus) >= 0)
            throw new RuntimeException("Input block value is out of range");
        byte[] m = rsa(n, modulus, exponent, p, q, p1, q1, u).toByteArray();
        // toByteArray may add a leading sign byte or return fewer bytes than a block. The result
        // is right-aligned into a zeroed outputBlockSize slot, and high-order bytes beyond it are
        // dropped, so a 129-byte array with a leading zero lands as 128 bytes.
        int len = Math.min(m.length, outputBlockSize);
        Arrays.fill(out, outOffset, outOffset + outputBlockSize, (byte)0);
        System.arraycopy(m, m.length - len, out, outOffset + outputBlockSize - len, len);
    }

    /**
     * The original RSA algorithm, where data is treated as a fixed-length number.
     * An optimized implementation based on the Chinese Remainder Theorem (CRT) is used if applicable.
     */
    static BigInteger rsa(BigInteger input, BigInteger modulus, BigInteger exponent,
        BigInteger p, BigInteger q, BigInteger p1, BigInteger q1, BigInteger u) {
        // On the CRT path, m1 and m2 are the result modulo p and modulo q, recombined as m2 + ((m1
        // - m2) u mod p) q. With p=61, q=53, p1=53, q1=49, u=38 and input 2790, m1=4 and m2=12, so
        // (4-12)*38 mod 61 = 1 and the result is 12 + 53 = 65. mod is used rather than remainder
        // so the factor stays non-negative when m1 < m2.
        if (p != null) {
            BigInteger m1 = input.modPow(p1, p);
            BigInteger m2 = input.modPow(q1, q);
            // Equal residues make the correction term zero, so m2 is already the answer.
            if (m1.equals(m2))
                return m2;
            else
                return m1.subtract(m2).multiply(u).mod(p).multiply(q).add(m2);
        } else {
            return input.modPow(exponent, modulus);
        }
    }
}
