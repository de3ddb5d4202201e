package com.fensalor.web.http;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.servlet.ServletInputStream;

/**
 * The body of a request: at most the Content-Length bytes (setLimit), or a chunked body
 * (setChunked) that is decoded here. Bytes taken ahead by the non-blocking reader
 * (fillBuffer) are read first.
 */
public class HttpInputStream extends ServletInputStream {
    private static final int MAX_PREREAD = 8192;

    /** The stream of the connection. */
    public InputStream in;

    protected HttpProtocol http;

    private long limit = -1;       // -1: no limit
    private long count;            // body bytes read
    private boolean chunked;
    private long chunkLeft;        // bytes left in the current chunk
    private boolean eof;

    private byte[] pre;            // pre-read body bytes
    private int prePos, preCount;

    private byte[] one = new byte[1];
    private byte[] rawOne = new byte[1]; // for the chunk lines, apart from read()'s

    public HttpInputStream(InputStream in, HttpProtocol http) {
        this.in = in;
        this.http = http;
    }

    public void setLimit(long limit) {
        this.limit = limit;
        if (limit == 0)
            eof = true;
    }

    public long getLimit() {
        return limit;
    }

    public void setChunked(boolean chunked) {
        this.chunked = chunked;
        if (chunked) {
            limit = -1;
            eof = false;
        }
    }

    public boolean isChunked() {
        return chunked;
    }

    /**
     * Takes body bytes that are already in the buffer of the non-blocking reader. Returns true
     * once enough has been taken for the request to be handed to a worker: the whole body, or
     * a buffer full, or at once for bodies of unknown length.
     */
    public boolean fillBuffer(ByteBuffer buf) {
        if (eof || chunked || limit < 0)
            return true;
        long want = Math.min(limit, MAX_PREREAD) - preCount;
        if (want <= 0)
            return true;
        if (pre == null)
            pre = new byte[(int) Math.min(limit, MAX_PREREAD)];
        int n = (int) Math.min(want, buf.remaining());
        buf.get(pre, preCount, n);
        preCount += n;
        return preCount >= Math.min(limit, MAX_PREREAD);
    }

    // Reads raw bytes: the pre-read ones first, then the connection.
    private int rawRead(byte[] b, int off, int len) throws IOException {
        if (pre != null && prePos < preCount) {
            int n = Math.min(len, preCount - prePos);
            System.arraycopy(pre, prePos, b, off, n);
            prePos += n;
            return n;
        }
        return in.read(b, off, len);
    }

    private int rawRead() throws IOException {
        int n = rawRead(rawOne, 0, 1);
        return n <= 0 ? -1 : (rawOne[0] & 0xff);
    }

    public int read() throws IOException {
        int n = read(one, 0, 1);
        return n <= 0 ? -1 : (one[0] & 0xff);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (eof)
            return -1;
        if (chunked) {
            if (chunkLeft == 0) {
                chunkLeft = readChunkSize();
                if (chunkLeft == 0) {
                    readTrailer();
                    eof = true;
                    return -1;
                }
            }
            int n = rawRead(b, off, (int) Math.min(len, chunkLeft));
            if (n <= 0)
                throw new EOFException("Unexpected end of chunked body");
            chunkLeft -= n;
            count += n;
            if (chunkLeft == 0)
                readLine(); // CRLF after the data
            return n;
        }
        if (limit >= 0) {
            long left = limit - count;
            if (left <= 0) {
                eof = true;
                return -1;
            }
            if (len > left)
                len = (int) left;
        }
        int n = rawRead(b, off, len);
        if (n <= 0) {
            eof = true;
            return -1;
        }
        count += n;
        return n;
    }

    // "hex-size[;ext]" CRLF
    private long readChunkSize() throws IOException {
        String line = readLine();
        if (line == null)
            throw new EOFException("Unexpected end of chunked body");
        int semi = line.indexOf(';');
        if (semi != -1)
            line = line.substring(0, semi);
        try {
            long size = Long.parseLong(line.trim(), 16);
            if (size < 0)
                throw new IOException("Bad chunk size: " + line);
            return size;
        } catch (NumberFormatException ex) {
            throw new IOException("Bad chunk size: " + line);
        }
    }

    private void readTrailer() throws IOException {
        String line;
        while ((line = readLine()) != null && line.length() > 0) {
            http.requestHeaders.add(new MimeHeader(line));
        }
    }

    private String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = rawRead()) != -1) {
            if (c == '\n')
                return sb.toString();
            if (c != '\r')
                sb.append((char) c);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    public int available() throws IOException {
        if (eof)
            return 0;
        int n = (pre != null ? preCount - prePos : 0);
        if (n == 0)
            n = in.available();
        if (chunked)
            return (int) Math.min(n, chunkLeft);
        if (limit >= 0)
            return (int) Math.min(n, limit - count);
        return n;
    }

    /**
     * Reads and drops what is left of the body, so the next request on the connection starts
     * at its first byte. Returns false if the body could not be read to its end.
     */
    public boolean skipRemaining() {
        if (limit < 0 && !chunked)
            return false;
        byte[] b = new byte[4096];
        try {
            while (read(b, 0, b.length) != -1)
                ;
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    public boolean isFinished() {
        return eof;
    }

    /**
     * The request body is not closed with the connection; closing only ends this body.
     */
    public void close() throws IOException {
        skipRemaining();
        eof = true;
    }
}
