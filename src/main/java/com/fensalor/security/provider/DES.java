package com.fensalor.security.provider;

import org.bouncycastle.crypto.engines.DESEngine;

/**
 * The single DES block function and key schedule that DESede runs three times. The work is
 * done by the BouncyCastle DES engine; a schedule is its 32-int working key.
 */
final class DES extends DESEngine {

    private static final DES engine = new DES();

    private DES() {
    }

    /**
     * Builds the schedule of the 8-byte key at key[off] into schedule (32 ints).
     */
    static void initKey(byte[] key, int off, int[] schedule, boolean encrypt) {
        byte[] k = new byte[8];
        System.arraycopy(key, off, k, 0, 8);
        int[] w = engine.generateWorkingKey(encrypt, k);
        System.arraycopy(w, 0, schedule, 0, 32);
    }

    /**
     * Enciphers or deciphers (as the schedule was built) one 8-byte block; in and out may be
     * the same array.
     */
    static void des(byte[] in, int inOff, byte[] out, int outOff, int[] schedule) {
        engine.desFunc(schedule, in, inOff, out, outOff);
    }
}
