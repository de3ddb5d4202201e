/*
 * Buffers page output in a reusable char array and passes it to the servlet response's writer,
 * which is only obtained when output first has to leave the buffer. init must run before any
 * write; release sets the response to null, after which each write method and flush throw "Stream
 * closed" until init is called again. A buffer size of zero sends every write straight through,
 * while a full buffer is either flushed (autoFlush) or reported as an overflow. The flushed flag
 * records that output has reached the response, which makes clear fail from then on.
 */
package com.fensalor.web.jsp.runtime;

import com.fensalor.web.http.HttpWriter;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletResponse;

/**
 * The JSP writer class.
 */
public class JspWriterImpl extends AbstractJspWriter {

    /**
     * Null both before init and after release, and ensureOpen treats null as closed.
     */
    private ServletResponse response;
    private Writer out;
    private boolean flushed = false;

    private char[] cb;
    private int nextChar;

    public static final int DEFAULT_BUFFER_SIZE = 8*1024;

    protected JspWriterImpl() {
        super(DEFAULT_BUFFER_SIZE, true);
    }

    /**
     * DEFAULT_BUFFER maps to 8192 chars; the old array is kept when it is at least bufferSize
     * long, so re-initialising with 4096 after 8192 reuses the larger array, while getRemaining
     * still counts against bufferSize.
     */
    void init(ServletResponse response, int bufferSize, boolean autoFlush) {
        if (bufferSize == DEFAULT_BUFFER)
            bufferSize = DEFAULT_BUFFER_SIZE;
        else if (bufferSize < 0)
            throw new IllegalArgumentException("Buffer size < 0");
        this.response = response;
        this.bufferSize = bufferSize;
        this.autoFlush = autoFlush;
        this.flushed = false;
        if ((bufferSize != 0) && (cb == null || bufferSize > cb.length))
            cb = new char[bufferSize];
        nextChar = 0;
    }

    void initOut() throws IOException {
        if (out == null) {
            try {
                out = response.getWriter();
            } catch (IllegalStateException ex) {
                // the output stream is already in use, so wrap it instead
                out = HttpWriter.createWriter(response.getOutputStream(), response.getCharacterEncoding());
            }
        }
    }

    @Override
    public void clear() throws IOException {
        if (flushed)
            throw new IOException("Buffer already flushed");
        nextChar = 0;
    }

    @Override
    public void clearBuffer() throws IOException {
        nextChar = 0;
    }

    /**
     * Returns without writing when released, unbuffered or empty, so repeated calls add nothing;
     * for buffered pages this is where out is first created.
     */
    protected void flushBuffer() throws IOException {
        if (response == null) return;
        if (bufferSize == 0)
            return;
        if (nextChar == 0) {
            return;
        }
        if (out == null) initOut();
        out.write(cb, 0, nextChar);
        nextChar = 0;
        flushed = true;
    }

    boolean isFlushed() {
        return flushed;
    }

    /**
     * Without autoFlush a full buffer raises an error rather than sending partial output.
     */
    private void bufferOverflow() throws IOException {
        if (autoFlush) {
            flushBuffer();
        } else {
            throw new IOException("Buffer overflow");
        }
    }

    public int getRemaining() {
        return bufferSize - nextChar;
    }

    /** Write a single character. */
    @Override
    public void write(int c) throws IOException {
        ensureOpen();
        if (bufferSize == 0) {
            if (out == null) initOut();
            out.write(c);
            flushed = true;
        } else {
            if (nextChar >= bufferSize)
                bufferOverflow();
            cb[nextChar++] = (char) c;
        }
    }

    private int min(int a, int b) {
        if (a < b) return a;
        else return b;
    }

    /** Write a portion of an array of characters. */
    @Override
    public void write(char cbuf[], int off, int len) throws IOException {
        ensureOpen();
        if ((off < 0) || (off > cbuf.length) || (len < 0) ||
              ((off + len) > cbuf.length) || ((off + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        if (bufferSize == 0) {
            if (out == null) initOut();
            out.write(cbuf, off, len);
            flushed = true;
            return;
        }
        // A length equal to bufferSize also takes this path, because it could never fit alongside
        // buffered data.
        if (len >= bufferSize) {
            /* If the request length exceeds the size of the output buffer,
               flush the buffer and then write the data directly.  In this
               way buffered streams will cascade harmlessly. */
            bufferOverflow();
            if (out == null) initOut();
            out.write(cbuf, off, len);
            flushed = true;
            return;
        }

        // With bufferSize 8, nextChar 6 and len 5: d = min(2, 5) = 2 fills the buffer and triggers
        // an overflow flush, and the next pass copies the remaining 3, leaving nextChar at 3.
        int b = off, t = off + len;
        while (b < t) {
            int d = min(bufferSize - nextChar, t - b);
            System.arraycopy(cbuf, b, cb, nextChar, d);
            b += d;
            nextChar += d;
            if (nextChar >= bufferSize)
                bufferOverflow();
        }
    }

    /** Write a portion of a String. */
    @Override
    public void write(String s, int off, int len) throws IOException {
        ensureOpen();
        if (bufferSize == 0) {
            if (out == null) initOut();
            out.write(s, off, len);
            flushed = true;
            return;
        }
        // Strings are always copied chunk by chunk, however long, and their bounds are left to
        // String.getChars.
        int b = off, t = off + len;
        while (b < t) {
            int d = min(bufferSize - nextChar, t - b);
            s.getChars(b, b + d, cb, nextChar);
            b += d;
            nextChar += d;
            if (nextChar >= bufferSize)
                bufferOverflow();
        }
    }

    /** Flush the stream. */
    @Override
    public void flush() throws IOException  {
        // If nothing has been written yet, out is still null and the response buffer is not
        // flushed either.
        ensureOpen();
        if (response != null) {
            flushBuffer();
            // out may be null in no buffered page
            if (out != null) {
                out.flush();
                response.flushBuffer();
            }
        }
    }

    /** Flush and close the stream.  */
    @Override
    public void close() throws IOException {
        release(true);
    }

    /**
     * Release or reuse the JspWriter after tag execution.
     * @param close true if stream should be closed
     * @throws IOException
     */
    public void release(boolean close) throws IOException {
        // A second call returns at once; the finally block resets state even when flushing or
        // closing fails, and it keeps only arrays no larger than the default for reuse.
        if (response == null) return;
        try {
            flushBuffer();
            if (close && out != null)
                out.close();
        } finally {
            response = null;
            out = null;
            if (cb != null && cb.length > DEFAULT_BUFFER_SIZE)
                cb = null;
            nextChar = 0;
        }
    }

    private void ensureOpen() throws IOException {
        if (response == null) throw new IOException("Stream closed");
    }

}
