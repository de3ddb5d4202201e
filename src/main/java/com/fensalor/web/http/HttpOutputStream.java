/*
 * Buffers a servlet response body and passes it to the connection, either a plain OutputStream or
 * a ChannelBuffer that is written to a Channel. Bytes collect in buf and leave through flushBuffer
 * along a chain of OutputBuffer filters; the end of the chain is this object's doWrite, which
 * writes to out. The first flushBuffer sends the headers through http.sendHeaders and marks the
 * stream committed. A non-negative http.responseLength caps the body, and reaching the cap calls
 * finish, after which writes are ignored. Any IOException on the way sets trouble, which hasError
 * reports.
 */
package com.fensalor.web.http;

import com.fensalor.art.io.buffer.ChannelBuffer;
import com.fensalor.art.io.buffer.ChannelBufferOutputStream;
import com.fensalor.art.io.buffer.DynamicChannelBuffer;
import com.fensalor.art.io.channel.Channel;
import com.fensalor.art.io.channel.ChannelFuture;
import com.fensalor.art.io.channel.ChannelFutureListener;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

public class HttpOutputStream extends ServletOutputStream implements OutputBuffer {
    public static final int DEFAULT_BUFFER_SIZE = 8192;

    protected HttpProtocol http;
    protected OutputStream out;
    /**
     * When set, writes only count bytes, and nothing is buffered or sent.
     */
    protected boolean headerOnly;
    protected boolean committed;
    protected boolean finished;
    protected boolean trouble;
    protected byte[] buf;
    /**
     * bufsize can be smaller than buf.length after setBufferSize lowers it, because the array is
     * never reallocated smaller.
     */
    protected int bufsize;
    protected int count;
    /**
     * Total body bytes accepted, including bytes only counted in header-only mode; this is the
     * value compared with http.responseLength.
     */
    protected int bytesWritten;
    private Channel channel;
    private ChannelBuffer channelBuffer;
    /**
     * Bytes passed to doWrite in the current burst; reset when more than a second passes between
     * calls.
     */
    private int doWriteByteCounter = 0;
    private long lastDoWriteTimeInMS = System.currentTimeMillis();

    /**
     * Head of the filter chain. appendFilter puts each new filter in front, so the filter added
     * last sees the data first and this object receives it last.
     */
    private OutputBuffer buffer = this;

    private static final byte[] CRLF = new byte[] { 13, 10 };

    protected HttpOutputStream(HttpProtocol http, OutputStream out) {
        this.http = http;
        this.out = out;
        buf = allocBuffer(-1);
        bufsize = buf.length;
        count = 0;
        bytesWritten = 0;
        channelBuffer = null;
    }

    protected HttpOutputStream(HttpProtocol http, ChannelBuffer channelBuffer, Channel channel) {
        this.http = http;
        this.out = new ChannelBufferOutputStream(channelBuffer);
        this.channelBuffer = channelBuffer;
        this.channel = channel;
        // Channel mode starts with a 1024-byte buffer, while the stream mode uses
        // DEFAULT_BUFFER_SIZE.
        buf = allocBuffer(1024);
        bufsize = buf.length;
        count = 0;
        bytesWritten = 0;
    }

    protected byte[] allocBuffer(int maxSize) {
        return new byte[maxSize <= 0 ? DEFAULT_BUFFER_SIZE : maxSize];
    }

    protected byte[] releaseBuffer(byte[] buffer) {
        return buffer;
    }

    public void setHeaderOnly(boolean headerOnly) {
        this.headerOnly = headerOnly;
    }

    public boolean isHeaderOnly() {
        return headerOnly;
    }

    public void setLimit(int limit) {
        if (!committed) {
            // Takes effect only before commit. With limit 100 and 150 bytes already written, the
            // real length 150 is recorded and the response closed; a negative limit removes the
            // cap.
            if (limit >= 0 && bytesWritten >= limit) {
                http.responseLength = bytesWritten;
                try {
                    http.response.close();
                } catch (IOException ex) {
                    trouble = true;
                }
            } else
                http.responseLength = limit;
        }
    }

    public int getLimit() {
        return http.responseLength;
    }

    public boolean hasError() {
        return trouble;
    }

    void appendFilter(OutputFilter filter) {
        filter.setBuffer(buffer);
        buffer = filter;
    }

    public void print(String s) throws IOException {
        if (s == null)
            s = "null";
        int len = s.length();

        String encoding = http.getResponseEncoding();
        if (encoding == null)
            encoding = "ISO-8859-1";

        byte[] b = s.getBytes(encoding);

        write(b);
    }

    public void write(int b) throws IOException {
        http.prepareResponse();
        if (out == null || finished)
            return;
        if (headerOnly) {
            bytesWritten++;
            return;
        }
        // The byte that would pass the cap is dropped and the stream is finished.
        if (http.responseLength >= 0 && bytesWritten + 1 > http.responseLength) {
            finish(); // shut output if too long
            return;
        }
        if (count >= bufsize)
            flushBuffer(false);
        buf[count++] = (byte) b;
        bytesWritten++;
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        http.prepareResponse();
        if (out == null || finished)
            return;
        if (headerOnly) {
            bytesWritten += len;
            return;
        }
        // Writes past the cap are cut: with a cap of 100, 90 bytes written and len 30, only 10
        // bytes are taken.
        if (http.responseLength >= 0 && bytesWritten + len > http.responseLength) {
            len = http.responseLength - bytesWritten;
        }
        // A chunk at least as large as the buffer skips buf. Pending bytes are flushed first so
        // output stays in order, then the chunk goes straight down the filter chain.
        if (len >= bufsize) {
            try {
                flushBuffer(false);
                buffer.doWrite(b, off, len);
            } catch (IOException ex) {
                trouble = true;
                throw ex;
            }
            bytesWritten += len;
        } else {
            // Flushes first when the chunk does not fit in the space left, so the copy below stays
            // inside buf.
            if (len > bufsize - count)
                flushBuffer(false);
            System.arraycopy(b, off, buf, count, len);
            count += len;
            bytesWritten += len;
        }
        if (http.responseLength >= 0 && bytesWritten >= http.responseLength) {
            finish(); // shut output if too long
        }
    }

    public void doWrite(byte[] b, int off, int len) throws IOException {
        long now = System.currentTimeMillis();
        if (now - lastDoWriteTimeInMS > 1000) doWriteByteCounter = 0;
        // In channel mode, a buffer that would pass 65535 readable bytes is written to the channel
        // first. Within a burst past 1024000 bytes, that write is awaited and the same buffer is
        // cleared and reused. Otherwise a fresh buffer replaces it without waiting. If the await
        // is interrupted, a fresh buffer is used and the break skips the clear.
        buffer_slice_test:
        if (channelBuffer != null && channelBuffer.readableBytes() + len > 65535) {
            ChannelFuture f = channel.write(channelBuffer);
            if (doWriteByteCounter > 1024000) {
                try {
                    f.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    channelBuffer = new DynamicChannelBuffer(65535);
                    out = new ChannelBufferOutputStream(channelBuffer);
                    break buffer_slice_test;
                }
                channelBuffer.clear();
            } else {
                channelBuffer = new DynamicChannelBuffer(65535);
                out = new ChannelBufferOutputStream(channelBuffer);
            }
        }
        out.write(b, off, len);
        doWriteByteCounter += len;
        lastDoWriteTimeInMS = System.currentTimeMillis();
    }

    protected void writeChunk(byte[] b, int off, int len) throws IOException {
        // Chunked framing: 300 bytes gives "12c\r\n", then the data, then CRLF, and len 0 gives
        // the closing "0\r\n\r\n". It writes to out directly, outside the filter chain.
        String s = Integer.toHexString(len) + "\r\n";
        out.write(s.getBytes());
        if (len > 0)
            out.write(b, off, len);
        out.write(CRLF);
    }

    public void flush() throws IOException {
        if (out != null && !finished) {
            try {
                flushBuffer(false);
                out.flush();
                // In channel mode, flush also sends what has built up and starts a new buffer, so
                // later writes do not touch the buffer just handed to the channel.
                if (channelBuffer != null && channelBuffer.readableBytes() > 0) {
                    channel.write(channelBuffer);
                    channelBuffer = new DynamicChannelBuffer(65535);
                    out = new ChannelBufferOutputStream(channelBuffer);
                }
            } catch (IOException ex) {
                trouble = true;
                throw ex;
            }
        }
    }

    public void close() throws IOException {
        if (!finished)
            http.response.close();
    }

    public void finish() throws IOException {
        if (out != null && !finished) {
            try {
                // With no cap and nothing committed yet, the whole body length is known here,
                // before flushBuffer sends the headers.
                if (!committed && http.responseLength < 0)
                    http.responseLength = bytesWritten;
                flushBuffer(false);

                // Filters are ended only once some body has been written, except a
                // GZipOutputFilter, which is always ended.
                if (buffer instanceof OutputFilter && bytesWritten > 0
                                || buffer instanceof GZipOutputFilter
                                || buffer instanceof ChunkedOutputFilter && bytesWritten > 0)
                    ((OutputFilter) buffer).end();
                out.flush();
                finished = true;
                // In channel mode the last buffer is written, and the connection closes after that
                // write unless keep-alive is set.
                if (out instanceof ChannelBufferOutputStream) {
                    ChannelFuture f = channel.write(((ChannelBufferOutputStream) out).buffer());
                    if (! http.keepAlive) {
                        f.addListener(ChannelFutureListener.CLOSE);
                    }
                }
                buf = releaseBuffer(buf);
            } catch (IOException ex) {
                trouble = true;
                throw ex;
            }
        }
    }

    private void commitHeader() throws IOException {
        if (!committed) {
            http.sendHeaders();
            committed = true;
        }
    }

    public void flushBuffer() throws IOException {
        flushBuffer(true);
    }

    protected void flushBuffer(boolean commit) throws IOException {
        if (out != null && !finished) {
            try {
                http.prepareResponse();
                // The headers go out on the first call even when buf is empty.
                commitHeader();

                if (count > 0) {
                    buffer.doWrite(buf, 0, count);
                    // Only the public flushBuffer() flushes out here; write, flush and finish pass
                    // false.
                    if (commit)
                        out.flush();
                    count = 0;
                }
            } catch (IOException ex) {
                trouble = true;
                throw ex;
            }
        }
    }

    public int getBufferSize() {
        return bufsize;
    }

    public void setBufferSize(int size) {
        if (committed || count > 0)
            throw new IllegalStateException("content has been written");
        // Growing reallocates buf. Shrinking only lowers bufsize, so an 8192-byte buf set to 4096
        // keeps its array.
        if (size > buf.length) {
            releaseBuffer(buf);
            buf = allocBuffer(size);
        }
        bufsize = size;
    }

    public boolean isCommitted() {
        return committed;
    }

    public void reset() {
        if (committed)
            throw new IllegalStateException("buffer already committed");
        // Drops buffered bytes and the count, which is allowed only before the headers are sent.
        count = 0;
        bytesWritten = 0;
    }

    public int getBytesWritten() {
        return bytesWritten;
    }
}
