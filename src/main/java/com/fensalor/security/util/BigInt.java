/*
 * Holds a DER INTEGER as its two's complement content bytes and converts them to and from
 * BigInteger. Arrays are cloned on the way in and out, so callers can't change the stored bytes.
 */
package com.fensalor.security.util;

import java.math.BigInteger;

/**
 * An unbounded integer as DER carries it: the two's complement bytes, most significant first.
 */
public final class BigInt {
    private byte[] places;

    public BigInt(byte[] data) {
        places = data.clone();
    }

    public BigInt(BigInteger i) {
        places = i.toByteArray();
    }

    public BigInt(int i) {
        this(BigInteger.valueOf(i));
    }

    public int toInt() {
        // Five or more bytes are refused even when the value would fit an int, e.g. 00 00 00 00
        // 01.
        if (places.length > 4)
            throw new NumberFormatException("BigInt.toInt, too big");
        return new BigInteger(places).intValue();
    }

    public BigInteger toBigInteger() {
        return new BigInteger(places);
    }

    /**
     * The content octets of a DER INTEGER.
     */
    public byte[] toByteArray() {
        return places.clone();
    }

    public String toString() {
        return toBigInteger().toString(16);
    }

    public boolean equals(Object other) {
        if (!(other instanceof BigInt))
            return false;
        // Compares numeric values, so the byte arrays 00 01 and 01 are equal; hashCode follows the
        // same rule.
        return toBigInteger().equals(((BigInt)other).toBigInteger());
    }

    public int hashCode() {
        return toBigInteger().hashCode();
    }
}
