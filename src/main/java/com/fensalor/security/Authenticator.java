/*
 * Shared base for the client side of a socket login handshake. It wraps the socket in buffered
 * data streams and adds helpers for length-prefixed strings, byte arrays and serialized objects,
 * each capped at 8K. A null string is encoded as the marker 0xffff. Messages start with one of the
 * code bytes below. Because output is buffered, subclasses must flush before they block reading a
 * reply.
 */
package com.fensalor.security;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UTFDataFormatException;
import java.net.Socket;
import java.security.MessageDigest;

abstract class Authenticator
{
    Authenticator(Socket socket)
        throws IOException
    {
        this.socket = socket;
        // Buffered, so nothing reaches the peer until out.flush() is called.
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
    }

    /**
     * Hashes, in this order, the user id as a modified UTF string with a two-byte length, the
     * challenge bytes and the password bytes. The server must build the same byte sequence, or the
     * MD5 digests will not match. Any failure is rethrown as a RuntimeException.
     */
    byte[] computeDigest(String userid, byte[] password, byte[] challenge)
    {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bo);
            out.writeUTF(userid);
            out.write(challenge);
            out.write(password);
            out.flush();

            return MessageDigest.getInstance("MD5").digest(bo.toByteArray());
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    /**
     * Writes a length-prefixed UTF-8 string; null is sent as length 0xffff.
     */
    void writeUTF(String str)
        throws IOException
    {
        if (str == null) {
            out.writeShort(0xffff);
            return;
        }

        int len = str.length();
        char[] s = new char[len];
        str.getChars(0, len, s, 0);

        // The first pass counts encoded bytes. Characters 0x01 to 0x7F take 1 byte, 0x00 and 0x80
        // to 0x7FF take 2, and anything above takes 3. For "Aé€" the lengths are 1 + 2 + 3, so
        // utflen is 6 and buf is 8 bytes.
        int u = 0;
        int utflen = 0;
        for (int i = 0; i < len; i ++)
        {
            char c = s[i];
            if ((c >= 0x0001) && (c <= 0x007F))
            {
                ++ utflen;
            }
            else if (c > 0x07FF)
            {
                utflen += 3;
            }
            else
            {
                utflen += 2;
            }
        }

        // The 8192 cap also guarantees a real length can never equal the 0xffff null marker.
        if (utflen > MAX_DATA_LENGTH) {
            throw new IOException("data too large");
        }

        byte[] buf = new byte[utflen + 2];
        // The length prefix is written big-endian in two bytes, as readUnsignedShort expects.
        buf[u ++] = (byte) ((utflen >>> 8) & 0xFF);
        buf[u ++] = (byte)((utflen >>> 0) & 0xFF);
        for (int i = 0; i < len; i ++)
        {
            char c = s[i];
            if ((c >= 0x0001) && (c <= 0x007F))
            {
                buf[u ++] = (byte)c;
            }
            else if (c > 0x07FF)
            {
                // For € (0x20AC) this produces E2 82 AC.
                buf[u ++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
                buf[u ++] = (byte)(0x80 | ((c >>  6) & 0x3F));
                buf[u ++] = (byte)(0x80 | ((c >>  0) & 0x3F));
            }
            else
            {
                // For é (0xE9) this produces C3 A9. The character 0x00 becomes C0 80, so the
                // payload never contains a zero byte.
                buf[u ++] = (byte)(0xC0 | ((c >> 6) & 0x1F));
                buf[u ++] = (byte)(0x80 | ((c >> 0) & 0x3F));
            }
        }

        out.write(buf);
    }

    /**
     * Reads a string written by writeUTF; a length of 0xffff yields null.
     */
    String readUTF()
        throws IOException
    {
        int utflen = in.readUnsignedShort();
        // Checked before the size cap, since 0xffff would otherwise be rejected as too large.
        if (utflen == 0xffff) {
            return null;
        }

        // Rejects an oversized length before the buffer is allocated.
        if (utflen > MAX_DATA_LENGTH) {
            throw new IOException("data too large");
        }

        StringBuffer buf = new StringBuffer(utflen);
        byte[] bytearr = new byte[utflen];
        int c, char2, char3;
        int count = 0;

        in.readFully(bytearr, 0, utflen);
        while (count < utflen)
        {
            c = (int) bytearr[count] & 0xff;
            // The high nibble of the lead byte selects the form. Values 0 to 7 are single bytes,
            // 12 and 13 start two-byte forms and 14 starts three-byte forms. Values 8 to 11 and 15
            // are rejected.
            switch (c >> 4 )
            {
            case 7:
                count++;
                buf.append((char)c);
                break;

            case 6: case 5: case 4: case 3: case 2: case 1: case 0:
                count++;
                buf.append((char)c);
                break;

            case 12: case 13:
                count += 2;
                // count moves past the whole sequence first, so a sequence cut off at the end of
                // the data fails this check.
                if (count > utflen) {
                    throw new UTFDataFormatException();
                }
                char2 = (int) bytearr[count-1];
                // Every continuation byte must have the bit pattern 10xxxxxx.
                if ((char2 & 0xC0) != 0x80) {
                    throw new UTFDataFormatException();
                }
                buf.append((char)(((c & 0x1F) << 6) | (char2 & 0x3F)));
                break;

            case 14:
                count += 3;
                if (count > utflen) {
                    throw new UTFDataFormatException();
                }
                char2 = (int) bytearr[count-2];
                char3 = (int) bytearr[count-1];
                if (((char2 & 0xC0) != 0x80) ||
                    ((char3 & 0xC0) != 0x80))
                {
                    throw new UTFDataFormatException();
                }
                buf.append((char)(((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0)));
                break;

            default:
                throw new UTFDataFormatException();
            }
        }

        return buf.toString();
    }

    void writeBytes(byte[] b)
        throws IOException
    {
        // The cap keeps the length within the unsigned two-byte prefix.
        if (b.length > MAX_DATA_LENGTH) {
            throw new IOException("data too large");
        }
        out.writeShort(b.length);
        out.write(b);
    }

    byte[] readBytes()
        throws IOException
    {
        // Rejects the declared length before allocating, and readFully then blocks until exactly
        // that many bytes arrive.
        int len = in.readUnsignedShort();
        if (len > MAX_DATA_LENGTH) {
            throw new IOException("data too large");
        }
        byte[] data = new byte[len];
        in.readFully(data);
        return data;
    }

    /**
     * Sends the serialized form as one length-prefixed block, so the serialized object must fit in
     * 8K.
     */
    void writeObject(Object o)
        throws IOException
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bo);
        out.writeObject(o);
        out.flush();
        writeBytes(bo.toByteArray());
    }

    Object readObject()
        throws IOException, ClassNotFoundException
    {
        // Each message carries its own stream header, so a fresh ObjectInputStream is needed every
        // time.
        ByteArrayInputStream bo = new ByteArrayInputStream(readBytes());
        return new ObjectInputStream(bo).readObject();
    }

    protected Socket socket;
    protected DataInputStream in;
    protected DataOutputStream out;

    /**
     * These code bytes open every message. CHALLENGE travels in both directions, and REPLY always
     * precedes the serialized result.
     */
    static final byte REQUEST = 0x01;
    static final byte CHALLENGE = 0x02;
    static final byte REPLY = 0x03;
    static final byte KRB5_REQUEST = 0x04;
    static final byte KRB5_TOKEN = 0x05;
    static final byte CERT_REQUEST = 0x06;
    static final byte SSO_REQUEST = 0x07;
    static final byte REQUEST2 = 0x08;

    /**
     * Applies to encoded strings, raw byte arrays and serialized objects alike.
     */
    static final int MAX_DATA_LENGTH = 8 * 1024; // 8K
}
