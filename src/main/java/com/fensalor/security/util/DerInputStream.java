/*
 * Reads DER tag-length-value items one after another from a byte array, moving the cursor pos.
 * getDerValue parses one item and copies its content into a DerValue. The data stream of that
 * DerValue then reads nested items without moving this cursor. The typed getters only add the tag
 * checks of DerValue. Tags are one byte, and lengths are definite with at most four length bytes.
 */
package com.fensalor.security.util;

import java.io.IOException;
import java.util.Vector;

/**
 * Reads DER values one after the other from a byte array.
 */
public class DerInputStream {
    private byte[] buf;
    private int pos;

    public DerInputStream(byte[] data) {
        // The array is kept, not copied, so later changes to it by the caller are seen by the
        // reader.
        buf = data;
        pos = 0;
    }

    /**
     * Goes back to the first value.
     */
    public void reset() {
        pos = 0;
    }

    public int available() {
        return buf.length - pos;
    }

    public DerValue getDerValue() throws IOException {
        if (pos + 2 > buf.length)
            throw new IOException("short read of DER value");
        byte tag = buf[pos++];
        int len = buf[pos++] & 0xff;
        if (len == 0x80)
            throw new IOException("indefinite length encoding not supported");
        // Long form: the low seven bits count the length bytes that follow, e.g. 82 01 00 gives n
        // = 2 and len = 256.
        if (len > 0x80) {
            int n = len & 0x7f;
            if (n > 4 || pos + n > buf.length)
                throw new IOException("invalid DER length");
            len = 0;
            for (int i = 0; i < n; i++)
                len = (len << 8) | (buf[pos++] & 0xff);
            // Four length bytes with the top bit set overflow int to a negative value, which is
            // refused here.
            if (len < 0)
                throw new IOException("invalid DER length");
        }
        // Compared with the remaining byte count rather than pos + len, so a large len can't
        // overflow the sum.
        if (len > buf.length - pos)
            throw new IOException("short read of DER value");
        byte[] content = new byte[len];
        System.arraycopy(buf, pos, content, 0, len);
        pos += len;
        return new DerValue(tag, content);
    }

    public BigInt getInteger() throws IOException {
        return getDerValue().getInteger();
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }

    public ObjectIdentifier getOID() throws IOException {
        return getDerValue().getOID();
    }

    public byte[] getBitString() throws IOException {
        return getDerValue().getBitString();
    }

    public void getNull() throws IOException {
        DerValue v = getDerValue();
        // A NULL must have empty content; 05 00 passes, while 05 01 00 fails.
        if (v.tag != DerValue.tag_Null || v.data.available() != 0)
            throw new IOException("DerInputStream.getNull, not a NULL");
    }

    /**
     * Reads a SEQUENCE and returns its members.
     * @param startLen the number of members expected, a hint only
     */
    public DerValue[] getSequence(int startLen) throws IOException {
        DerValue seq = getDerValue();
        if (seq.tag != DerValue.tag_Sequence)
            throw new IOException("Sequence tag error");
        // Vector needs a positive capacity, so a zero or negative hint becomes 1.
        Vector v = new Vector(startLen > 0 ? startLen : 1);
        while (seq.data.available() > 0)
            v.addElement(seq.data.getDerValue());
        DerValue[] result = new DerValue[v.size()];
        v.copyInto(result);
        return result;
    }
}
