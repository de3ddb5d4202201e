/*
 * Builds and parses two byte layouts around DER-encoded object identifiers. exportName and
 * importName handle a name blob: two fixed header bytes, a 2-byte OID length, the DER OID, a
 * 4-byte name length, then the name. getGSSToken and getMechToken wrap and unwrap an inner token
 * as tag_GSSToken, a DER length, the DER OID, then the token. getDER and getOID convert between
 * ObjectIdentifier and DER bytes for all four, turning IOException into RuntimeException.
 */
package com.fensalor.security;

import com.fensalor.security.util.DerInputStream;
import com.fensalor.security.util.DerOutputStream;
import com.fensalor.security.util.ObjectIdentifier;

import java.io.IOException;

import org.omg.CORBA.BAD_PARAM;

public class GSSUtil {
    /**
     * These three public, non-final fields are assigned only by the static initializer and stay
     * null if it catches an IOException.
     */
    public static ObjectIdentifier GSSUP_MECH_OID = null;
    public static ObjectIdentifier GSS_NT_EXPORT_NAME_OID = null;
    public static ObjectIdentifier GSS_NT_SCOPED_USERNAME_OID = null;

    private static final byte tag_GSSToken = 0x60;
    private static final byte tag_ObjectId = 0x06;

    static {
        try {
            // substring(4) removes the four-character "oid:" prefix, so the constructor receives
            // only the dotted form, such as "2.23.130.1.1.1".
            GSSUP_MECH_OID = new ObjectIdentifier("oid:2.23.130.1.1.1".substring(4));
            GSS_NT_EXPORT_NAME_OID = new ObjectIdentifier("oid:1.3.6.1.5.6.4".substring(4));
            GSS_NT_SCOPED_USERNAME_OID = new ObjectIdentifier("oid:2.23.130.1.2.1".substring(4));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static byte[] exportName(ObjectIdentifier oid, byte[] nameData) {
        byte[] oidData = GSSUtil.getDER(oid);
        // The eight fixed bytes are two header bytes, the 2-byte OID length and the 4-byte name
        // length; a 9-byte DER OID and a 5-byte name give 8+9+5=22 bytes.
        byte[] buffer = new byte[8 + oidData.length + nameData.length];
        int p = 0;
        buffer[p++] = 0x04;
        buffer[p++] = 0x01;
        // The OID length is stored big-endian in two bytes, which covers DER OID lengths from 0 to
        // 65535.
        buffer[p++] = (byte) ((oidData.length >> 8) & 0xFF);
        buffer[p++] = (byte) (oidData.length & 0xFF);

        System.arraycopy(oidData, 0, buffer, p, oidData.length);
        p += oidData.length;

        int nameLen = nameData.length;
        // The name length is stored big-endian in four bytes; for example, 300 is written as 00 00
        // 01 2C.
        buffer[p++] = (byte) ((nameLen >> 24) & 0xFF);
        buffer[p++] = (byte) ((nameLen >> 16) & 0xFF);
        buffer[p++] = (byte) ((nameLen >> 8) & 0xFF);
        buffer[p++] = (byte) (nameLen & 0xFF);

        System.arraycopy(nameData, 0, buffer, p, nameLen);
        return buffer;
    }

    public static byte[] importName(ObjectIdentifier oid, byte[] data) {
        // The data must start with the header bytes that exportName writes; if the data is shorter
        // than its declared lengths, indexing or arraycopy throws an index exception.
        if (data[0] != 0x04 || data[1] != 0x01) {
            throw new BAD_PARAM();
        }

        int oidLen = ((data[2] & 0xFF) << 8) + (data[3] & 0xFF);
        byte[] oidData = new byte[oidLen];
        System.arraycopy(data, 4, oidData, 0, oidLen);

        // The embedded OID must equal the expected one, so a blob exported under one OID is
        // rejected when imported under another.
        ObjectIdentifier oid2 = GSSUtil.getOID(oidData);
        if (!oid.equals(oid2)) {
            throw new BAD_PARAM();
        }
        // The 4-byte name length begins right after the OID bytes, which start at offset 4.
        int p = 4 + oidLen;
        int nameLen = ((data[p] & 0xFF) << 24) + ((data[p + 1] & 0xFF) << 16) +
               ((data[p + 2] & 0xFF) << 8) + (data[p + 3] & 0xFF);

        byte[] nameData = new byte[nameLen];
        System.arraycopy(data, p + 4, nameData, 0, nameLen);
        return nameData;
    }

    public static byte[] getDER(ObjectIdentifier oid) {
        try {
            DerOutputStream out = new DerOutputStream();
            out.putOID(oid);
            return out.toByteArray();
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, so callers of getDER need no throws
            // clause.
            throw new RuntimeException(e);
        }
    }

    public static ObjectIdentifier getOID(byte[] data) {
        try {
            // getMechToken passes the OID followed by the inner token to this method and then
            // advances by the length of the re-encoded OID, so it relies on this call reading only
            // the leading OID.
            return new DerInputStream(data).getOID();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] getGSSToken(ObjectIdentifier oid, byte[] token) {
        byte[] oidData = GSSUtil.getDER(oid);
        int p = 0;
        // The size is the tag byte plus the length field plus the OID plus the token; an 11-byte
        // OID and a 200-byte token give a length of 211, a 2-byte field (81 D3) and 1+2+211=214
        // bytes.
        byte[] buffer = new byte[1 + getDerLengthSize(oidData.length + token.length) + oidData.length + token.length];
        buffer[p++] = tag_GSSToken;
        // writeDerLength returns the index just after the length bytes, which is where the OID is
        // copied.
        p = writeDerLength(buffer, p, (oidData.length + token.length));
        System.arraycopy(oidData, 0, buffer, p, oidData.length);
        System.arraycopy(token, 0, buffer, p + oidData.length, token.length);
        return buffer;
    }

    public static byte[] getMechToken(ObjectIdentifier oid, byte[] token) {
        int p = 0;
        if (token[p++] != tag_GSSToken) {
            throw new RuntimeException("Invalid token");
        }
        // The length field is skipped by recomputing its size from the decoded value, not by
        // counting the bytes that were read.
        p += getDerLengthSize(readDerLength(token, p));
        if (token[p] != tag_ObjectId) {
            throw new RuntimeException("Invalid token");
        }

        byte[] oidData = new byte[token.length - p];
        System.arraycopy(token, p, oidData, 0, token.length - p);
        ObjectIdentifier curOid = GSSUtil.getOID(oidData);
        if (!curOid.equals(oid)) {
            throw new RuntimeException("Invalid token");
        }

        // Advancing past the OID by the size of its re-encoding leaves the rest of the array as
        // the inner token.
        p += GSSUtil.getDER(curOid).length;
        byte[] mechToken = new byte[token.length - p];
        System.arraycopy(token, p, mechToken, 0, mechToken.length);
        return mechToken;
    }

    /**
     * Gives the byte count of a DER length field: one byte below 128, otherwise a 0x8n prefix plus
     * n big-endian bytes; for example, 300 needs 3 bytes.
     */
    private static int getDerLengthSize(int length) {
        if (length < 128) {
            return 1;
        } else if (length < 256) {
            return 2;
        } else if (length < 65536) {
            return 3;
        } else if (length < 16777216) {
            return 4;
        }
        return 5;
    }

    /**
     * Writes the same forms that getDerLengthSize counts, so a buffer sized by that method has
     * room; it returns the next write index.
     */
    private static int writeDerLength(byte[] buf, int p, int length) {
        if (length < 128) {
            buf[p++] = (byte) length; /* 0x00 - 0x7f */
        } else if (length < 256) {
            buf[p++] = (byte) 0x81;
            buf[p++] = (byte) length; /* 0x80 - 0xff */
        } else if (length < 65536) {
            buf[p++] = (byte) 0x82;
            buf[p++] = (byte) (length >> 8);
            buf[p++] = (byte) length;
        } else if (length < 16777216) {
            buf[p++] = (byte) 0x83;
            buf[p++] = (byte) (length >> 16);
            buf[p++] = (byte) (length >> 8);
            buf[p++] = (byte) length;
        } else {
            buf[p++] = (byte) 0x84;
            buf[p++] = (byte) (length >> 24);
            buf[p++] = (byte) (length >> 16);
            buf[p++] = (byte) (length >> 8);
            buf[p++] = (byte) length;
        }
        return p;
    }

    /**
     * Short form returns the byte itself; in long form, the low 7 bits give the number of
     * following big-endian bytes; for example, 82 01 2C decodes to 300.
     */
    private static int readDerLength(byte[] data, int p) {
        int length = 0, n;
        byte b1, b2;

        b1 = data[p++];
        if ((b1 & 0x80) == 0x80) {
            n = b1 & 0x7F;
            while (n != 0) {
                b2 = data[p++];
                length = (length << 8) + (b2 & 0xFF);
                n--;
            }
        } else {
            length = b1;
        }

        return length;
    }
}
