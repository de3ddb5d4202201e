/*
 * Presents the bytes between a ByteBuffer's position and limit as an InputStream, advancing the
 * buffer's own position as bytes are read, skipped or reset. mark and reset delegate to the
 * buffer's mark, and close leaves the buffer usable.
 */
package com.fensalor.util;

import java.io.InputStream;
import java.nio.ByteBuffer;

public class ByteBufferInputStream extends InputStream {
    protected ByteBuffer buf;

    public ByteBufferInputStream(ByteBuffer buf) {
	this.buf = buf;
    }

    public synchronized int read() {
	// The mask returns bytes as 0 to 255, so that -1 signals only the end.
	return buf.hasRemaining()? buf.get() & 0xff: -1;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
	if (b == null) {
	    throw new NullPointerException();
	} else if (off < 0 || off > b.length || len < 0 ||
	           (off + len) > b.length || (off + len) < 0) {
	    throw new IndexOutOfBoundsException();
	}

	int p = buf.position(), lim = buf.limit();
	if (p >= lim) return -1;
	// A request is cut to what remains; for example, position 10, limit 14 and len 8 copy 4 bytes.
	if (p + len > lim) len = lim - p;
	// A zero-length request returns 0, unless the buffer is already exhausted, in which case it
	// returns -1.
	if (len <= 0) return 0;

	buf.get(b, off, len);
	return len;
    }

    public synchronized long skip(int n) {
	int p = buf.position(), lim = buf.limit();
	// A negative n yields 0 and leaves the position alone.
	if (p + n > lim) n = lim - p;
	if (n <= 0) return 0L;
	buf.position(p + n);
        return n;
    }

    public synchronized int available() {
        return buf.remaining();
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int readAheadLimit) {
	// readAheadLimit is ignored; the mark stays until the buffer changes it.
	buf.mark();
    }

    public synchronized void reset() {
        buf.reset();
    }

    public void close() {
    }
}
