/*
 * Writes DER encodings into a growing in-memory buffer. Each put method ends in write(tag,
 * content), which adds the tag and a definite length from putLength. putSequence first encodes its
 * members into a temporary stream, so the total length is known before the header.
 */
package com.fensalor.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes DER values into a growing byte array.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    public DerOutputStream() {
        super();
    }

    /**
     * Writes the tag, the definite length and the content.
     */
    public void write(byte tag, byte[] content) throws IOException {
        // write(int) keeps the low eight bits, so the tag byte goes out unchanged.
        write(tag);
        putLength(content.length);
        write(content, 0, content.length);
    }

    public void putInteger(BigInt i) throws IOException {
        write(DerValue.tag_Integer, i.toByteArray());
    }

    public void putOctetString(byte[] octets) throws IOException {
        write(DerValue.tag_OctetString, octets);
    }

    public void putBitString(byte[] bits) throws IOException {
        // The leading zero byte says no bits are unused, the only form DerValue.getBitString
        // accepts.
        byte[] content = new byte[bits.length + 1];
        System.arraycopy(bits, 0, content, 1, bits.length);
        write(DerValue.tag_BitString, content);
    }

    public void putNull() throws IOException {
        write(DerValue.tag_Null);
        putLength(0);
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        write(DerValue.tag_ObjectId, oid.getEncoding());
    }

    public void putDerValue(DerValue value) throws IOException {
        byte[] b = value.toByteArray();
        write(b, 0, b.length);
    }

    public void putSequence(DerValue[] values) throws IOException {
        DerOutputStream tmp = new DerOutputStream();
        for (int i = 0; i < values.length; i++)
            tmp.putDerValue(values[i]);
        write(DerValue.tag_Sequence, tmp.toByteArray());
    }

    private void putLength(int len) {
        // Below 128 the length is one byte; above it, 0x80 plus a byte count and then big-endian
        // bytes. For example, 300 becomes 82 01 2C, since write keeps only the low eight bits of
        // len >> 8.
        if (len < 0x80) {
            write(len);
        } else if (len < 0x100) {
            write(0x81);
            write(len);
        } else if (len < 0x10000) {
            write(0x82);
            write(len >> 8);
            write(len);
        } else if (len < 0x1000000) {
            write(0x83);
            write(len >> 16);
            write(len >> 8);
            write(len);
        } else {
            write(0x84);
            write(len >> 24);
            write(len >> 16);
            write(len >> 8);
            write(len);
        }
    }
}
