package com.fensalor.web.http.acp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A stream for sending data to ACP connections.
 */
final class ACPOutputStream extends OutputStream {

    /** Output will be written in chunks of this size. */
    static final int CHUNK_SIZE = 8192;

    /** The output stream used to communicate with the remote host. */
    private OutputStream out;

    /** Buffer used for writing output. */
    private byte[] buf = new byte[CHUNK_SIZE];
    private int count = 0;

    ACPOutputStream(OutputStream out) {
        this.out = out;
    }

    /**
     * Clears any unwritten data.  This should be called after reusing a
     * connection so that any data generated for the previous request is
     * ignored.
     */
    void resetBuffer() {
        count = 0;
    }

    /**
     * Sends the data in the buffer, if any.
     */
    void flushBuffer() throws IOException {
        if (count > 0) {
            sendData(buf, 0, count);
            count = 0;
        }
    }

    /**
     * Writes a single byte to the buffer.
     */
    public void write(int b) throws IOException {
        if (count >= buf.length) {
            flushBuffer();
        }
        buf[count++] = (byte) b;
    }

    /**
     * Writes len bytes from the array b starting at offset off to this
     * stream.
     */
    public void write(byte[] b, int off, int len) throws IOException {
        if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0
            || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }

        // If the chunk will fit in the buffer, just copy it into the buffer.
        int space = buf.length - count;
        if (len <= space) {
            System.arraycopy(b, off, buf, count, len);
            count += len;
            return;
        }

        // Else, fill up the buffer first...
        if (count > 0) {
            System.arraycopy(b, off, buf, count, space);
            count += space;
            off += space;
            len -= space;
            flushBuffer();
        }
        // ...then write out blocks of data of CHUNK_SIZE...
        while (len >= CHUNK_SIZE) {
            sendData(b, off, CHUNK_SIZE);
            off += CHUNK_SIZE;
            len -= CHUNK_SIZE;
        }
        // ...dump remaining data into the buffer.
        if (len > 0) {
            System.arraycopy(b, off, buf, 0, len);
            count = len;
        }
    }

    public void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

    /**
     * Sends a block of data to the other side as a data packet.
     */
    private final void sendData(byte[] data, int off, int len)
        throws IOException {
        ACP.sendPacket(out, ACP.MSG_DATA, data, off, len);
    }

}
