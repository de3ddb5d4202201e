/*
 * Turns characters into bytes for an HTTP response stream and can stop output after a byte limit.
 * createWriter picks a hand-coded ISO-8859-1 or UTF-8 writer for those charset names and a
 * CharsetEncoder-based writer for any other name. Every public write ends in
 * write(char[],int,int), which checks the stream and bounds, skips output once finished is set,
 * and passes the chars to the subclass implWrite. Subclasses buffer bytes, count them in
 * bytesWritten against maxLength and set finished when the limit is reached. flush sends buffered
 * bytes through implFlushBuffer before flushing the stream, and close runs implClose before it
 * closes and drops the stream.
 */
package com.fensalor.web.http;

import com.fensalor.util.ByteBufferManager;
import com.fensalor.util.CharBufferManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Abstract class for HTTP response character output streams.
 */

public abstract class HttpWriter extends Writer {
    /**
     * Size of internal byte buffer.
     */
    static final int DEFAULT_BYTE_BUFFER_SIZE = 8*1024;

    /**
     * Size of internal char buffer.
     */
    static final int DEFAULT_CHAR_BUFFER_SIZE = 1024;

    /**
     * Pools shared by all writers: each FastWriter takes a byte buffer when built and returns it
     * at close, and the single-char and short-string writes borrow a char buffer for the span of
     * one call.
     */
    static ByteBufferManager bmgr = ByteBufferManager.getManager(DEFAULT_BYTE_BUFFER_SIZE);
    static CharBufferManager cmgr = CharBufferManager.getManager(DEFAULT_CHAR_BUFFER_SIZE);

    /**
     * Max number of bytes allowed for the response.
     */
    protected int maxLength = -1;

    /**
     * Number of bytes actually written to the response.
     */
    protected int bytesWritten = 0;

    /**
     * True if the response context-length has been exceeded.
     */
    protected boolean finished = false;

    /**
     * Output stream to use.
     */
    protected OutputStream out;

    /**
     * Defaults to ISO-8859-1, so this always yields the fast single-byte writer.
     */
    public static HttpWriter createWriter(OutputStream out) throws IOException {
        return createWriter(out, "ISO-8859-1");
    }

    /**
     * Names are matched case-insensitively, so "utf8" gives a UTF8Writer. Any other name, such as
     * "UTF-16", goes to StreamWriter, which throws UnsupportedEncodingException if the JDK does
     * not know the charset.
     */
    public static HttpWriter createWriter(OutputStream out, String encoding) throws IOException {
        if ("ISO-8859-1".equalsIgnoreCase(encoding) || "ISO_8859-1".equalsIgnoreCase(encoding) ||
            "ISO8859-1".equalsIgnoreCase(encoding)  || "ISO8859_1".equalsIgnoreCase(encoding)  ||
            "8859_1".equalsIgnoreCase(encoding)) {
            return new ISO8859_1Writer(out);
        } else if ("UTF-8".equalsIgnoreCase(encoding) || "UTF8".equalsIgnoreCase(encoding)) {
            return new UTF8Writer(out);
        } else {
            return new StreamWriter(out, encoding);
        }
    }

    protected HttpWriter(OutputStream out) {
        this.out = out;
    }

    /**
     * close sets out to null, so a null stream is how a closed writer is detected.
     */
    protected void ensureOpen() throws IOException {
        if (out == null) {
            throw new IOException("Stream closed");
        }
    }

    /**
     * A negative limit means no limit, since every check requires maxLength >= 0. If the bytes
     * already counted reach the limit, maxLength is set to bytesWritten rather than to the limit,
     * and the writer is flushed and finished at once; e.g. bytesWritten 120 and setLimit(100)
     * leave maxLength 120. An IOException from that flush is swallowed and leaves finished false.
     * Once finished, calls are ignored.
     */
    public final void setLimit(int limit) {
        if(!finished) {
            if(limit >= 0 && bytesWritten >= limit) {
                maxLength = bytesWritten;

                try {
                    flush();
                    finished = true;
                } catch(IOException e) {}
            } else {
                this.maxLength = limit;
            }
        }
    }

    /**
     * Pushes buffered bytes to out without flushing out itself, and throws if the writer is
     * closed.
     */
    public final void flushBuffer() throws IOException {
        ensureOpen();
        implFlushBuffer();
    }

    protected abstract void implFlushBuffer() throws IOException;

    /**
     * Discards bytes that are buffered but not yet sent.
     */
    public abstract void reset();

    public final void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

    /**
     * A second close does nothing because out is null after the first. out is nulled only after
     * implClose, since implClose may write through flushBuffer, which needs the stream open; the
     * finally block still closes and drops the stream when implClose throws.
     */
    public final void close() throws IOException {
        if (out != null) {
            try {
                implClose();
            } finally {
                OutputStream tmp = out;
                out = null;
                tmp.close();
            }
        }
    }

    protected abstract void implClose() throws IOException;

    public boolean isClosed() {
        return (out == null);
    }

    /**
     * Does nothing once finished; the cast keeps only the low 16 bits of c.
     */
    public final void write(int c) throws IOException {
        if(finished) return;

        char[] cbuf = cmgr.allocBuffer();
        cbuf[0] = (char)c;
        write(cbuf, 0, 1);
        cmgr.freeBuffer(cbuf);
    }

    public final void write(char cbuf[]) throws IOException {
        write(cbuf, 0, cbuf.length);
    }

    /**
     * The off + len < 0 test catches int overflow of the sum. The stream and bounds are checked
     * before finished, so a closed writer or a bad range still throws after the limit is reached.
     */
    public final void write(char cbuf[], int off, int len) throws IOException {
        ensureOpen();
        if (off < 0 || off > cbuf.length || len < 0 ||
            off + len > cbuf.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }

        if(!finished)
            implWrite(cbuf, off, len);
    }

    protected abstract void implWrite(char cbuf[], int off, int len) throws java.io.IOException;

    public final void write(String str) throws IOException {
        write(str, 0, str.length());
    }

    /**
     * Up to DEFAULT_CHAR_BUFFER_SIZE chars are copied into a pooled buffer; longer strings get a
     * new array of exactly len chars.
     */
    public final void write(String str, int off, int len) throws IOException {
        if(finished) return;

        char[] cbuf;
        if(len <= DEFAULT_CHAR_BUFFER_SIZE)
            cbuf = cmgr.allocBuffer();
        else
            cbuf = new char[len];

        str.getChars(off, off + len, cbuf, 0);
        write(cbuf, 0, len);

        // A new array is only made for more than DEFAULT_CHAR_BUFFER_SIZE chars, so a buffer of
        // exactly that length is taken to be the pooled one and handed back.
        if(cbuf.length == DEFAULT_CHAR_BUFFER_SIZE)
            cmgr.freeBuffer(cbuf);
    }

    /**
     * Encodes through a CharsetEncoder for charsets without a fast writer, replacing malformed or
     * unmappable input instead of failing. Encoded bytes collect in bb. A char the encoder leaves
     * unconsumed at the end of a write, such as a high surrogate, is held in leftoverChar and
     * encoded together with the first char of the next write, or at close.
     */
    private static final class StreamWriter extends HttpWriter {
        private CharsetEncoder encoder;

        private ByteBuffer bb;

        private boolean haveLeftoverChar = false;
        private char leftoverChar;
        private CharBuffer lcb = null;

        StreamWriter(OutputStream out, String charsetName) throws UnsupportedEncodingException {
            super(out);

            try {
                // Charset.forName throws subclasses of IllegalArgumentException for unknown or
                // malformed names, which are reported as UnsupportedEncodingException.
                encoder = Charset.forName(charsetName).newEncoder().
                    onMalformedInput(CodingErrorAction.REPLACE).
                    onUnmappableCharacter(CodingErrorAction.REPLACE);

                // A heap buffer, so writeBytes can pass its backing array to out.write.
                bb = ByteBuffer.allocate(DEFAULT_BYTE_BUFFER_SIZE);
            } catch(IllegalArgumentException e) {
                throw new UnsupportedEncodingException(charsetName);
            }
        }

        /**
         * Sends the bytes in bb, cut short at maxLength, and empties bb for more encoder output.
         * Bytes are counted only here, when they reach out. Example: maxLength 100, bytesWritten
         * 95 and 10 bytes in bb send 5 bytes and set finished. Once finished, bb is left as it is.
         */
        private void writeBytes() throws IOException {
            if(finished) return;

            bb.flip();
            int lim = bb.limit();
            int pos = bb.position();
            assert (pos <= lim);
            int rem = (pos <= lim ? lim - pos : 0);

            // Reaching maxLength exactly also sets finished, so no later call writes more.
            if(maxLength >= 0 && bytesWritten + rem >= maxLength) {
                rem = maxLength - bytesWritten;
                finished = true;
            }

            if (rem > 0) {
                out.write(bb.array(), bb.arrayOffset() + pos, rem);
                bytesWritten += rem;
            }

            bb.clear();
        }

        /**
         * Resolves the held char by encoding it with the next char of cb in the two-char buffer
         * lcb. If the encoder still leaves one char unconsumed, that char is paired with the next
         * one from cb and retried, or held again when cb has nothing left. Overflow drains bb
         * through writeBytes and retries. With endOfInput true, as from implClose, the encoder is
         * told no more input follows, so a lone held surrogate counts as malformed and is
         * replaced.
         */
        private void flushLeftoverChar(CharBuffer cb, boolean endOfInput) throws IOException {
            if (!haveLeftoverChar && !endOfInput) {
                return;
            }

            // Capacity two holds the held char plus one new char.
            if (lcb == null) {
                lcb = CharBuffer.allocate(2);
            } else {
                lcb.clear();
            }

            if (haveLeftoverChar) {
                lcb.put(leftoverChar);
            }

            if ((cb != null) && cb.hasRemaining()) {
                lcb.put(cb.get());
            }

            lcb.flip();
            while (!finished && lcb.hasRemaining() || endOfInput) {
                CoderResult cr = encoder.encode(lcb, bb, endOfInput);
                if (cr.isUnderflow()) {
                    if (lcb.hasRemaining()) {
                        leftoverChar = lcb.get();
                        if (cb != null && cb.hasRemaining()) {
                            lcb.clear();
                            lcb.put(leftoverChar).put(cb.get()).flip();
                            continue;
                        }
                        haveLeftoverChar = true;
                        return;
                    }
                    break;
                }

                if (cr.isOverflow()) {
                    assert bb.position() > 0;
                    writeBytes();
                    continue;
                }

                cr.throwException();
            }

            haveLeftoverChar = false;
        }

        /**
         * Any held char is encoded first so the bytes keep the input order. Encoding runs with
         * endOfInput false; underflow with one char left means the encoder needs the next char to
         * finish it, so that char is held for the next call or for close. Overflow sends bb and
         * retries. Encoding stops once finished is set, and the rest of cbuf is dropped.
         */
        public void implWrite(char cbuf[], int off, int len) throws IOException {
            CharBuffer cb = CharBuffer.wrap(cbuf, off, len);

            if(haveLeftoverChar)
                flushLeftoverChar(cb, false);

            while (!finished && cb.hasRemaining()) {
                CoderResult cr = encoder.encode(cb, bb, false);
                if(cr.isUnderflow()) {
                    assert (cb.remaining() <= 1) : cb.remaining();
                    if(cb.remaining() == 1) {
                        haveLeftoverChar = true;
                        leftoverChar = cb.get();
                    }
                    break;
                }
                if(cr.isOverflow()) {
                    assert bb.position() > 0;
                    writeBytes();
                    continue;
                }

                cr.throwException();
            }
        }

        /**
         * Does nothing when bb is empty.
         */
        public void implFlushBuffer() throws IOException {
            if(bb.position() > 0)
                writeBytes();
        }

        /**
         * Clears encoder state, unsent bytes and the held char, so the next write starts fresh.
         */
        public void reset() {
            encoder.reset();
            bb.clear();
            haveLeftoverChar = false;
        }

        /**
         * Runs from close while out is still open. The held char is first encoded as end of input.
         * Then encoder.flush emits any bytes the charset keeps for the end of output, sending bb
         * whenever it fills, and the remaining bytes are written last.
         */
        public void implClose() throws IOException {
            flushLeftoverChar(null, true);

            for (;;) {
                CoderResult cr = encoder.flush(bb);
                if (cr.isUnderflow())
                    break;
                if (cr.isOverflow()) {
                    assert bb.position() > 0;
                    writeBytes();
                    continue;
                }

                cr.throwException();
            }

            if (bb.position() > 0)
                writeBytes();
        }
    }

    /**
     * A fast writer that uses UTF-8 as output encoding.
     */
    private static final class UTF8Writer extends FastWriter {
        /**
         * Constructs a fast UTF-8 writer.
         */
        UTF8Writer(OutputStream out) {
            super(out);
        }

        /** 
         * Writes a portion of an array of characters.
         *
         * @param  cbuf  Buffer of characters to be written
         * @param  off   Offset from which to start reading characters
         * @param  len   Number of characters to be written
         */
        public void implWrite(char cbuf[], int off, int len) throws IOException {
            // The fields are read into locals for the loop. this.nextByte keeps its value from the
            // start of the call, and bytesWritten already counts those buffered bytes. So during
            // the loop bytesWritten - this.nextByte is the number of bytes sent to out, and adding
            // the local nextByte gives the total so far.
            byte[] bbuf  = this.bbuf;
            int nextByte = this.nextByte;

            for (int i = off, end = off + len; i < end; i++) {
                char c = cbuf[i];

                // flush output buffer
                if(nextByte + 4 > DEFAULT_BYTE_BUFFER_SIZE) {
                    // The buffer is emptied once fewer than 4 bytes remain, since one char or
                    // surrogate pair takes up to 4. If sending it would reach maxLength, only the
                    // allowed part is written and output stops.
                    if(maxLength >= 0 && bytesWritten - this.nextByte + nextByte >= maxLength) {
                        // rem is how many buffered bytes still fit. bytesWritten is first set back
                        // to the sent count and then raised by rem, so it ends at maxLength; e.g.
                        // maxLength 10000 with 8000 bytes sent writes 2000 of the buffered bytes.
                        int rem = maxLength - (bytesWritten - this.nextByte);
                        bytesWritten -= this.nextByte;
                        if(rem > 0) {
                            out.write(bbuf, 0, rem);
                            bytesWritten += rem;
                        }

                        // Zeroing nextByte keeps flush from sending the buffer again, so flush
                        // only flushes out.
                        this.nextByte = 0;
                        flush();
                        finished = true;
                        return;
                    }

                    // bytesWritten grows by the whole buffer, which keeps the sent-count relation
                    // above; the adjustment after the loop then takes off the this.nextByte bytes
                    // that were counted at the call start.
                    out.write(bbuf, 0, nextByte);
                    bytesWritten += nextByte;
                    nextByte = 0;
                }

                // Chars up to 0x7F, including 0, take one byte. A surrogate pair takes four
                // bytes, and a lone surrogate half is written as '?'.
                if(c <= 0x0007F) {
                    bbuf[nextByte++] = (byte)c;
                } else if(Character.isHighSurrogate(c) && i + 1 < end && Character.isLowSurrogate(cbuf[i + 1])) {
                    // Combines the pair into one code point and skips the low surrogate. A high
                    // surrogate that is the last char of the array has no partner in view and
                    // falls to the '?' case.
                    int cp = Character.toCodePoint(c, cbuf[++i]);
                    // Four-byte form for code points from 0x10000, carrying 3 + 6 + 6 + 6 bits.
                    bbuf[nextByte++] = (byte)(0xF0 | ((cp >> 18) & 0x07));
                    bbuf[nextByte++] = (byte)(0x80 | ((cp >> 12) & 0x3F));
                    bbuf[nextByte++] = (byte)(0x80 | ((cp >>  6) & 0x3F));
                    bbuf[nextByte++] = (byte)(0x80 | (cp & 0x3F));
                } else if(Character.isSurrogate(c)) {
                    bbuf[nextByte++] = (byte)'?';
                } else if(c > 0x007FF) {
                    // Three bytes for 0x800 to 0xFFFF; e.g. U+20AC gives E2 82 AC.
                    bbuf[nextByte++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
                    bbuf[nextByte++] = (byte)(0x80 | ((c >>  6) & 0x3F));
                    bbuf[nextByte++] = (byte)(0x80 | ((c >>  0) & 0x3F));
                } else {
                    // Two bytes for 0x80 to 0x7FF; e.g. U+00E9 gives 0xC0|3 = C3 and then
                    // 0x80|0x29 = A9.
                    bbuf[nextByte++] = (byte)(0xC0 | ((c >> 6) & 0x1F));
                    bbuf[nextByte++] = (byte)(0x80 | ((c >> 0) & 0x3F));
                }
            }

            // Together with the sends inside the loop, this adds exactly the bytes produced by
            // this call.
            bytesWritten += (nextByte - this.nextByte);
            this.nextByte = nextByte;

            // Bytes past the limit are cut from the end of the buffer before it is sent; e.g.
            // maxLength 100 and bytesWritten 103 drop 3 bytes and leave bytesWritten 100.
            if(maxLength >= 0 && bytesWritten >= maxLength) {
                this.nextByte -= bytesWritten - maxLength;
                bytesWritten = maxLength;
                flush();
                finished = true;
            }
        }
    }

    /**
     * A fast ISO-8859-1 writer.
     */
    private static final class ISO8859_1Writer extends FastWriter {
        /**
         * Constructs a fast ISO-8859-1 writer.
         */
        ISO8859_1Writer(OutputStream out) {
            super(out);
        }

        /**
         * Writes a portion of an array of characters.
         *
         * @param  cbuf  Buffer of characters to be written
         * @param  off   Offset from which to start reading characters
         * @param  len   Number of characters to be written
         */
        public void implWrite(char cbuf[], int off, int len) throws IOException {
            // Limit the maximum writes of the internal byte buffer
            if(maxLength >= 0 && bytesWritten + len > maxLength) {
                len = maxLength - bytesWritten;
            }

            byte[] bbuf  = this.bbuf;
            int nextByte = this.nextByte;

            for (int i = off, end = off + len; i < end; i++) {
                char c = cbuf[i];

                // Chars above 0xFF have no ISO-8859-1 byte and become '?'.
                if ((c & 0xff00) != 0) {        // Not printable ISO8859_1
                    c = '?';
                }

                // A full buffer is sent before the next byte goes in; these bytes were counted
                // when buffered, so bytesWritten is not changed here.
                if(nextByte >= DEFAULT_BYTE_BUFFER_SIZE) {
                    out.write(bbuf, 0, nextByte);
                    nextByte = 0;
                }

                bbuf[nextByte++] = (byte)c;
            }

            this.nextByte = nextByte;
            // Bytes are counted when buffered rather than when sent.
            bytesWritten += len;

            // Reaching the limit sends what is buffered and stops all later writes.
            if(maxLength >= 0 && bytesWritten >= maxLength) {
                flush();
                finished = true;
            }
        }
    }

    /**
     * An abstract fast writer.
     */
    private static abstract class FastWriter extends HttpWriter {
        /**
         * Internal byte buffer.
         */
        protected byte[] bbuf = bmgr.allocBuffer();

        /**
         * Next byte position in buffer to write.
         */
        protected int nextByte;

        /**
         * Constructs a fast writer with the specified output stream.
         *
         * @param   out     The stream of bytes to be written
         */
        protected FastWriter(OutputStream out) {
            super(out);
        }

        /**
         * Sends the buffered bytes; bytesWritten stays as it is because subclasses count bytes
         * when they are buffered.
         */
        public void implFlushBuffer() throws IOException {
            if(nextByte > 0) {
                out.write(bbuf, 0, nextByte);
                nextByte = 0;
            }
        }

        /**
         * Drops unsent bytes, but bytesWritten keeps counting them.
         */
        public void reset() {
            nextByte = 0;
        }

        /**
         * The buffer goes back to the pool even if the final send fails; later writes are stopped
         * by ensureOpen, since close then nulls out.
         */
        public void implClose() throws IOException {
            try {
                flushBuffer();
            } finally {
                bmgr.freeBuffer(bbuf);
                bbuf = null;
            }
        }
    }
}
