package com.fensalor.security.ssl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class is an OutputStream for use with SSL.
 */
final class SSLOutputStream extends OutputStream {
    // Size of a block of data sent over SSL
    static final int CHUNK_SIZE = 16384;
    // The parent socket.
    private SSLSocketImpl socket;
    // The buffer.
    private byte[] buf = new byte[CHUNK_SIZE];
    // The number of bytes in the buffer.
    private int count = 0;

    // Constructs an SSLOutputStream object.
    SSLOutputStream(SSLSocketImpl s) {
        socket = s;
    }

    // Flushes the buffer by sending the application data.
    private void flushBuffer() throws IOException {
        // An empty buffer sends nothing, so flushing before any write neither starts a handshake
        // nor sends a record.
        if (count > 0) {
            // Start handshake if not read yet.
            if (socket.state == 0) {
                socket.startHandshake();
            }
            // Send application data.
            socket.sendAppData(buf, 0, count);

            count = 0;
        }
    }

    // Writes a single byte.
    public synchronized void write(int b) throws IOException {
        if (count >= buf.length) {
            flushBuffer();
        }
        buf[count++] = (byte)b;
    }

    /**
     * Data that fits in the free space is only buffered. It goes out when the buffer fills or
     * flush is called.
     */
    public synchronized void write(byte[] buf, int off, int len)
        throws IOException {
        if (buf == null) {
            throw new NullPointerException();
        }
        if (off < 0 || off > buf.length || len < 0 ||
            off + len > buf.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }

        // Free space of the buffer.
        int free = this.buf.length - count;

        // Data can be accepted into the buffer.
        if (len <= free) {
            // Copy data from the given buffer.
            System.arraycopy(buf, off, this.buf, count, len);
            count += len;
            return;
        }

        // Put as much data as possible in the buffer.
        if (count > 0) {
            // Copy data from the given buffer.
            System.arraycopy(buf, off, this.buf, count, free);
            count += free;
            off += free;
            len -= free;
            flushBuffer();
        }

        // Send the given data in units of CHUNK_SIZE.
        while (len >= CHUNK_SIZE) {
            // Buffered bytes were already sent above, so sending straight from the caller's array
            // keeps order. Example: count 0, len 40000 sends 16384 twice and buffers 7232.
            socket.sendAppData(buf, off, CHUNK_SIZE);
            off += CHUNK_SIZE;
            len -= CHUNK_SIZE;
        }

        // Put left data in the buffer.
        if (len > 0) {
            // Copy data from the given buffer.
            System.arraycopy(buf, off, this.buf, 0, len);
            // The buffer is empty here, either flushed above or never filled, so leftovers start
            // at index 0.
            count = len;
        }
    }

    // Flushes the buffer by sending the application data.
    public synchronized void flush() throws IOException {
        flushBuffer();
    }
}
