/*
 * Wraps a random 128-bit id, taken from UUID.randomUUID, as two longs. write emits 16 bytes with
 * the high long first and read takes them back in that order, so the two must stay paired.
 * toByteArray gives the same big-endian bytes, and toString gives the standard hyphenated UUID
 * form.
 */
package com.fensalor.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

/**
 * A random 128-bit unique id.
 */
public final class Uuid implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long high;
    private final long low;

    private Uuid(long high, long low) {
        this.high = high;
        this.low = low;
    }

    public static Uuid create() {
        UUID u = UUID.randomUUID();
        return new Uuid(u.getMostSignificantBits(), u.getLeastSignificantBits());
    }

    public static Uuid read(DataInput in) throws IOException {
        long high = in.readLong();
        long low = in.readLong();
        return new Uuid(high, low);
    }

    public void write(DataOutput out) throws IOException {
        out.writeLong(high);
        out.writeLong(low);
    }

    /**
     * The 16 bytes of the id, most significant first.
     */
    public byte[] toByteArray() {
        byte[] b = new byte[16];
        for (int i = 0; i < 8; i++) {
            // Byte i takes the long shifted right by 56-8i: i=0 shifts 56 for the top byte, i=7
            // shifts 0, and the cast keeps the low 8 bits.
            b[i] = (byte) (high >>> (56 - 8 * i));
            b[i + 8] = (byte) (low >>> (56 - 8 * i));
        }
        return b;
    }

    /**
     * A copy of this id (the access token cache keys on a copy).
     */
    public Object clone() {
        return new Uuid(high, low);
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof Uuid)) {
            return false;
        }
        Uuid u = (Uuid) obj;
        return high == u.high && low == u.low;
    }

    public int hashCode() {
        // Folds the XOR of both halves into 32 bits by XORing its upper and lower words.
        long h = high ^ low;
        return (int) (h >> 32) ^ (int) h;
    }

    public String toString() {
        return new UUID(high, low).toString();
    }
}
