/*
 * Frames each write to the next output buffer as one HTTP/1.1 chunk and counts the payload bytes;
 * end closes the body with the zero-size last chunk and returns that count.
 */
package com.fensalor.web.http;

import java.io.IOException;

/**
 * Chunked transfer coding: each write becomes "size-in-hex CRLF data CRLF"; end writes the
 * last chunk "0 CRLF CRLF".
 */
public class ChunkedOutputFilter implements OutputFilter {
    private static final byte[] CRLF = { 13, 10 };
    private static final byte[] LAST_CHUNK = { '0', 13, 10, 13, 10 };

    private OutputBuffer buffer;
    private long bytes;

    public void setBuffer(OutputBuffer buffer) {
        this.buffer = buffer;
    }

    public void doWrite(byte[] b, int off, int len) throws IOException {
        // A zero-length chunk would read as the last chunk, so empty writes send nothing.
        if (len <= 0)
            return;
        // The size goes in hex, e.g. len 300 gives "12c\r\n".
        byte[] head = (Integer.toHexString(len) + "\r\n").getBytes("ISO-8859-1");
        buffer.doWrite(head, 0, head.length);
        buffer.doWrite(b, off, len);
        buffer.doWrite(CRLF, 0, 2);
        bytes += len;
    }

    public long end() throws IOException {
        buffer.doWrite(LAST_CHUNK, 0, LAST_CHUNK.length);
        return bytes;
    }
}
