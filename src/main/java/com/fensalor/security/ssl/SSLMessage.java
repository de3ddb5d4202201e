package com.fensalor.security.ssl;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is the base class for every kind of SSL messages.
 */
abstract class SSLMessage {
    // SSL message types.
    // The ChangeCipherSpec message.
    static final int CHANGE_CIPHER_SPEC = 20;
    // The Alert message.
    static final int ALERT = 21;
    // The Handshake message.
    static final int HANDSHAKE = 22;
    // The Application Data message.
    static final int APPLICATION_DATA = 23;

    // Returns the content type of this SSL message.
    abstract int getContentType();

    // Returns the length of the message content.
    abstract int getContentLength();

    // Returns the content of this SSL message as a byte array.
    byte[] getContent() throws IOException {
        // Content is serialized again on every call, so each call returns a new array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeContent(out);
        return out.toByteArray();
    }

    // Writes the content of this SSL message to the given stream.
    abstract void writeContent(OutputStream out) throws IOException;

    // Reads eight bits from the input stream and returns the result as an int.
    static int read8bit(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
          throw new EOFException();
        }
        return b;
    }

    // Reads sixteen bits from the input stream and returns the result as an int.
    static int read16bit(InputStream in) throws IOException {
        int b1 = in.read();
        int b2 = in.read();
        // Each successful read is 0..255, so the OR is negative only if some read hit end of
        // stream. One check covers every byte.
        if ((b1 | b2) < 0) {
          throw new EOFException();
        }
        // Big-endian: bytes 0x01, 0x02 give 258.
        return ((b1 << 8) + (b2 << 0));
    }

    // Reads twenty four bits from the input stream and returns the result as an int.
    static int read24bit(InputStream in) throws IOException {
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        if ((b1 | b2 | b3) < 0) {
          throw new EOFException();
        }
        // Big-endian: bytes 0x01, 0x00, 0x00 give 65536. The largest value is 16777215.
        return ((b1 << 16) + (b2 << 8) + (b3 << 0));
    }

    // Reads bytes from the input stream, storing into the specified array until
    // it is filled.
    static void readFully(InputStream in, byte[] b) throws IOException {
        readFully(in, b, 0, b.length);
    }

    // Reads bytes from the input stream, storing into the specified array until
    // it is filled.
    static void readFully(InputStream in, byte[] b, int off, int len)
        throws IOException {
        // read may return fewer bytes than asked, so this loops until len bytes arrive. A -1
        // before then throws EOFException. A zero len returns at once.
        int n = 0;
        while (n < len) {
          int count = in.read(b, off + n, len - n);
          if (count < 0) {
             throw new EOFException();
          }
          n += count;
        }
    }

    // Reads a byte array from the input stream, prefixing with an eight bits
    // length byte.
    static byte[] readByteArray(InputStream in) throws IOException {
        // The array size comes from the one-byte prefix, 0 to 255. The 16- and 24-bit variants
        // allow up to 65535 and 16777215.
        byte[] data = new byte[read8bit(in)];
        readFully(in, data);
        return data;
    }

    // Reads a byte array from the input stream, prefixing with a sixteen bits
    // length byte.
    static byte[] readByteArray16(InputStream in) throws IOException {
        byte[] data = new byte[read16bit(in)];
        readFully(in, data);
        return data;
    }

    // Reads a byte array from the input stream, prefixing with a twenty four bits
    // length byte.
    static byte[] readByteArray24(InputStream in) throws IOException {
        byte[] data = new byte[read24bit(in)];
        readFully(in, data);
        return data;
    }

    // Writes an eight bits int to the output stream.
    static void write8bit(OutputStream out, int i) throws IOException {
        // OutputStream.write(int) keeps only the low 8 bits of i.
        out.write(i);
    }

    // Writes a sixteen bits int to the output stream.
    static void write16bit(OutputStream out, int i) throws IOException {
        // High byte first: 258 is written as 0x01, 0x02.
        out.write((i >>>  8) & 0xFF);
        out.write((i >>>  0) & 0xFF);
    }

    // Writes a twenty four bits int to the output stream.
    static void write24bit(OutputStream out, int i) throws IOException {
        out.write((i >>> 16) & 0xFF);
        out.write((i >>>  8) & 0xFF);
        out.write((i >>>  0) & 0xFF);
    }

    // Writes a byte array to the the output stream, prefixing with an eight
    // bits length byte.
    static void writeByteArray(OutputStream out, byte[] b) throws IOException {
        // Callers must keep b.length within 255. Only its low byte goes into the prefix, while all
        // of b is written. The same holds for 65535 and 16777215 below.
        write8bit(out, b.length);
        out.write(b);
    }

    // Writes a byte array to the the output stream, prefixing with a sixteen bits
    // length byte.
    static void writeByteArray16(OutputStream out, byte[] b) throws IOException {
        write16bit(out, b.length);
        out.write(b);
    }

    // Writes a byte array to the the output stream, prefixing with a twenty four
    // bits length byte.
    static void writeByteArray24(OutputStream out, byte[] b) throws IOException {
        write24bit(out, b.length);
        out.write(b);
    }
}
