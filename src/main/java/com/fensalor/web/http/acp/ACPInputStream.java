package com.fensalor.web.http.acp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A stream for receiving data from ACP connections.
 */
final class ACPInputStream extends InputStream {

    /**
     * Buffer for received data.  It should be big enough to receive the entire
     * packet in most cases, but if a packet is bigger, this buffer will be
     * expanded as needed (and retained in the expanded form for later
     * requests).
     */
    private byte[] buf = new byte[128];

    /**
     * Number of bytes in the buffer.
     * There are valid data in buf[pos, count).
     */
    private int count = 0;
    
    /**
     * Current read position in buffer.
     * There are valid data in buf[pos, count).
     */
    private int pos = 0;
    
    /** Flag to track whether the end of data has been received. */
    private boolean finished = false;

    /** The output stream used to communicate with the remote host. */
    private OutputStream out;

    /** The input stream used to communicate with the remote host. */
    private InputStream in;

    ACPInputStream(OutputStream out, InputStream in) {
        this.out = out;
        this.in = in;
    }

    /**
     * Clears any unread data.  This should be called after reusing a connection
     * so that any data sent for the previous request is ignored.
     */
    void resetBuffer() {
        count = pos = 0;
        finished = false;
    }

    /**
     * Reads a single byte from this stream.
     * This method blocks until input data is available or end of file is
     * reached.
     */
    public int read() throws IOException {
        byte[] buf = new byte[1];
        int n = read(buf, 0, 1);
        return n == -1 ? -1 : buf[0] & 0xFF;
    }

    /**
     * Reads up to <code>b.length</code> bytes of data from this stream into
     * an array of bytes.
     */
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Reads up to <code>len</code> bytes of data from this stream into
     * an array of bytes.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0
            || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) return 0;

        // Get more data as needed.
        while (pos == count && !finished) {
            finished = receiveData();
        }

        // Break if we reached end of file.
        if (pos == count && finished) {
            return -1;
        }

        // Figure out how much data we can return from the buffer.
        int remaining = count - pos;
        if (len > remaining) len = remaining;

        // Copy data from the buffer into b.
        System.arraycopy(buf, pos, b, off, len);
        pos += len;
        return len;
    }

    /**
     * Returns an estimate of the number of bytes that can be read (or skipped
     * over) from this stream without blocking by the next caller of a method for
     * this stream. The next caller might be the same thread or another
     * thread.
     */
    public int available() {
        return count - pos;
    }

    /**
     * Reads a packet from the input stream.  If the packet is data, then the
     * data is stored in <code>buf</code> and <code>false</code> is returned.
     * Returns <code>true</code> if the end of data has been reached.
     */
    private boolean receiveData() throws IOException {
        // Request a packet.
        ACP.sendPacket(out, ACP.MSG_NEED_DATA);
        out.flush();

        // Read the next packet header.
        int head = ACP.readInt(in);
        int type = head & ACP.TYPE_MASK;
        int len = head & ACP.LENGTH_MASK;
        int padlen = len + ACP.padlen(len);

        // End of data, just return.
        if (type == ACP.MSG_FINISHED) {
            return true;
        } else if (type != ACP.MSG_DATA) {
            throw new IOException("Unexpected message type: "
                + Integer.toHexString(type));
        }

        // Adjust buffer size as necessary.
        int needed = count - pos + padlen;
        if (needed + pos > buf.length) {
            // If there's not enough space, resize the buffer.
            if (needed > buf.length) {
                byte[] buf2 = new byte[needed];
                System.arraycopy(buf, pos, buf2, 0, count - pos);
                buf = buf2;
                count -= pos;
                pos = 0;
            }
            // Else, just shuffle data around within the buffer to make room.
            else {
                System.arraycopy(buf, pos, buf, 0, count - pos);
                count -= pos;
                pos = 0;
            }
        }

        // Read data into the buffer.
        ACP.readFully(in, buf, count, padlen);
        count += len;
        return false;
    }

}
