/*
 * Holds one DER item as its tag and a private copy of its content. data is a DerInputStream over
 * that same copy, so nested items can be read in order. Values come from
 * DerInputStream.getDerValue, or from a whole encoding through the byte constructor. The typed
 * getters check the tag before converting, and toByteArray re-encodes through DerOutputStream.
 */
package com.fensalor.security.util;

import java.io.IOException;

/**
 * One DER encoded value: its tag and its content octets. The content can be read through
 * {@link #data}, a stream positioned at the start of the content.
 */
public class DerValue {
    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_Null = 0x05;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_Sequence = 0x30;
    public static final byte tag_Set = 0x31;

    public byte tag;
    public DerInputStream data;

    private byte[] content;

    public DerValue(byte tag, byte[] content) {
        this.tag = tag;
        // Cloned so later changes to the caller's array can't reach this value; data reads the
        // clone.
        this.content = content.clone();
        this.data = new DerInputStream(this.content);
    }

    /**
     * Parses one complete encoding; bytes after the value are an error.
     */
    public DerValue(byte[] encoded) throws IOException {
        DerInputStream in = new DerInputStream(encoded);
        DerValue v = in.getDerValue();
        // A whole encoding must hold exactly one value; any trailing byte is an error.
        if (in.available() != 0)
            throw new IOException("extra data after the DER value");
        this.tag = v.tag;
        // The parsed value already owns a private copy, so its content and stream are taken over
        // as they are.
        this.content = v.content;
        this.data = v.data;
    }

    public byte[] toByteArray() throws IOException {
        DerOutputStream out = new DerOutputStream();
        // Lengths come out in the minimal form of putLength, so content parsed with length bytes
        // 81 05 is written back with 05.
        out.write(tag, content);
        return out.toByteArray();
    }

    /**
     * The content octets.
     */
    public byte[] getValue() {
        return content.clone();
    }

    public BigInt getInteger() throws IOException {
        if (tag != tag_Integer)
            throw new IOException("DerValue.getInteger, not an INTEGER " + tag);
        // Refused here because BigInteger can't be built from a zero-length array.
        if (content.length == 0)
            throw new IOException("DerValue.getInteger, empty INTEGER");
        return new BigInt(content);
    }

    public byte[] getOctetString() throws IOException {
        if (tag != tag_OctetString)
            throw new IOException("DerValue.getOctetString, not an OCTET STRING " + tag);
        return content.clone();
    }

    public ObjectIdentifier getOID() throws IOException {
        if (tag != tag_ObjectId)
            throw new IOException("DerValue.getOID, not an OID " + tag);
        return new ObjectIdentifier(content);
    }

    /**
     * The bits of a BIT STRING with no unused bits.
     */
    public byte[] getBitString() throws IOException {
        if (tag != tag_BitString)
            throw new IOException("DerValue.getBitString, not a BIT STRING " + tag);
        // The first content byte counts unused bits, and only 0 is accepted: content 00 AB CD
        // yields AB CD.
        if (content.length == 0 || content[0] != 0)
            throw new IOException("DerValue.getBitString, unsupported unused bits");
        byte[] bits = new byte[content.length - 1];
        System.arraycopy(content, 1, bits, 0, bits.length);
        return bits;
    }

    public String toString() {
        return "[DerValue, tag = " + tag + ", length = " + content.length + "]";
    }
}
