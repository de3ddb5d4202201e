/*
 * Keeps an OID both as DER content octets and as a dotted string. The string constructor encodes:
 * the first two arcs merge into 40 × first + second, and each component becomes base-128 groups
 * with the high bit on every byte but the last. The byte constructor reverses this. Equality and
 * hashing use the octets only, and toString returns the dotted form.
 */
package com.fensalor.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * An ASN.1 OBJECT IDENTIFIER, held as its DER content octets.
 */
public final class ObjectIdentifier {
    private byte[] encoding;
    private String dotted;

    /**
     * @param oid the dotted form, e.g. "1.2.840.113549.1.1.1"
     */
    public ObjectIdentifier(String oid) throws IOException {
        // The regex splits on a literal dot, so "1.2.840" gives three parts.
        String[] parts = oid.split("\\.");
        if (parts.length < 2)
            throw new IOException("ObjectIdentifier() -- invalid format: " + oid);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BigInteger first = new BigInteger(parts[0]);
            BigInteger second = new BigInteger(parts[1]);
            // The first arc must be 0 to 2, and the second at most 39 unless the first is 2.
            if (first.intValue() > 2 || first.signum() < 0 || second.signum() < 0
                || (first.intValue() < 2 && second.intValue() > 39))
                throw new IOException("ObjectIdentifier() -- invalid component: " + oid);
            // For "1.2.840" this writes 1 × 40 + 2 = 42, then 840 in the loop.
            putComponent(out, first.multiply(BigInteger.valueOf(40)).add(second));
            for (int i = 2; i < parts.length; i++) {
                BigInteger c = new BigInteger(parts[i]);
                if (c.signum() < 0)
                    throw new IOException("ObjectIdentifier() -- negative component: " + oid);
                putComponent(out, c);
            }
            encoding = out.toByteArray();
        } catch (NumberFormatException e) {
            // Non-numeric arcs such as "1.x" reach here through BigInteger.
            throw new IOException("ObjectIdentifier() -- invalid format: " + oid);
        }
        // The input string is kept as given, so toString returns it unchanged.
        dotted = oid;
    }

    /**
     * Builds an identifier from DER content octets (no tag, no length).
     */
    ObjectIdentifier(byte[] content) throws IOException {
        // The last byte must end a component, meaning its high bit is clear; empty content is
        // refused as well.
        if (content.length == 0 || (content[content.length - 1] & 0x80) != 0)
            throw new IOException("ObjectIdentifier() -- invalid DER encoding");
        encoding = content.clone();
        StringBuffer sb = new StringBuffer();
        BigInteger c = BigInteger.ZERO;
        boolean first = true;
        for (int i = 0; i < encoding.length; i++) {
            // Each byte adds seven bits; a clear high bit closes the component.
            c = c.shiftLeft(7).or(BigInteger.valueOf(encoding[i] & 0x7f));
            if ((encoding[i] & 0x80) == 0) {
                if (first) {
                    // Combined values from 80 up belong to arc 2, the rest split by 40: 42 gives
                    // 1.2 and 100 gives 2.20.
                    int v = c.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : c.intValue() / 40;
                    sb.append(v).append('.').append(c.subtract(BigInteger.valueOf(40 * v)));
                    first = false;
                } else {
                    sb.append('.').append(c);
                }
                c = BigInteger.ZERO;
            }
        }
        dotted = sb.toString();
    }

    private static void putComponent(ByteArrayOutputStream out, BigInteger c) {
        // The group count is the bit length divided by seven, rounded up, and at least one so zero
        // writes a single byte. 840 has ten bits, so it gives two groups, 86 48.
        int groups = Math.max(1, (c.bitLength() + 6) / 7);
        for (int i = groups - 1; i >= 0; i--) {
            int b = c.shiftRight(7 * i).intValue() & 0x7f;
            out.write(i == 0 ? b : b | 0x80);
        }
    }

    byte[] getEncoding() {
        // Returns the internal array without a copy; DerOutputStream.putOID writes it as the
        // content.
        return encoding;
    }

    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier
            && Arrays.equals(encoding, ((ObjectIdentifier)other).encoding);
    }

    public int hashCode() {
        return Arrays.hashCode(encoding);
    }

    public String toString() {
        return dotted;
    }
}
