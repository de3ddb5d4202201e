/*
 * Collects written bytes in a direct ByteBuffer that grows by copying into a larger one.
 * getByteBuffer flips the buffer for reading, and reset rewinds it for reuse.
 */
package com.fensalor.util;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ByteBufferOutputStream extends OutputStream {
    protected ByteBuffer buf;

    public ByteBufferOutputStream() {
	this(32);
    }

    public ByteBufferOutputStream(int size) {
	if (size < 0)
	    throw new IllegalArgumentException("Negative initial size: " + size);
	buf = ByteBuffer.allocateDirect(size);
    }

    public synchronized void write(int b) {
	int np = buf.position() + 1;
	if (np > buf.capacity()) {
	    // Growth is to double the capacity, or to exactly the needed size if that is larger. For
	    // example, capacity 32 with position 30 and a 10-byte write gives 64.
	    ByteBuffer nb = ByteBuffer.allocateDirect(Math.max(buf.capacity() << 1, np));
	    // flip sets the limit to the bytes written so far, so only they are copied into nb.
	    buf.flip();
	    nb.put(buf);
	    buf = nb;
	}
	buf.put((byte)b);
    }

    public synchronized void write(byte[] b, int off, int len) {
	if (off < 0 || off > b.length || len < 0 ||
	    off + len > b.length || off + len < 0) {
	    throw new IndexOutOfBoundsException();
	} else if (len == 0) {
	    return;
	}
	int np = buf.position() + len;
	if (np > buf.capacity()) {
	    ByteBuffer nb = ByteBuffer.allocateDirect(Math.max(buf.capacity() << 1, np));
	    buf.flip();
	    nb.put(buf);
	    buf = nb;
	}
	buf.put(b, off, len);
    }

    public synchronized void reset() {
	// Only the position and limit are reset; the old bytes are not cleared.
	buf.clear();
    }

    public synchronized ByteBuffer getByteBuffer() {
	// Returns the internal buffer itself, flipped to span the written bytes; a later write starts
	// from the new position set by flip.
	buf.flip();
	return buf;
    }
}
