/*
 * Serves bytes from a ByteBuffer kept in read mode and topped up from a channel by fill. get tells
 * bytes not yet arrived apart from true end of input.
 */
package com.fensalor.net;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * An InputBuffer over a ByteBuffer that is filled from a
 * ReadableByteChannel.
 *
 */
public class ChannelInputBuffer extends InputBuffer {

    private ByteBuffer bb;
    private boolean eof;

    public ChannelInputBuffer(ByteBuffer bb) {
	this.bb = bb;
	// A zero limit leaves the buffer empty until the first fill.
	bb.position(0).limit(0);
    }

    public int get() {
	if (bb.hasRemaining()) {
	    return bb.get() & 0xff;
	}
	// -1 means end of stream or a full, consumed buffer. Otherwise more bytes may still arrive, so
	// the caller must fill and retry.
	if (eof || bb.position() == bb.capacity()) {
	    return -1;
	} else {
	    throw new BufferUnderflowException();
	}
    }

    public void rewind() {
	bb.position(0);
    }

    public int fill(ReadableByteChannel ch) throws IOException {
	// New bytes go after the existing data. After the flip, position is 0 again, so reads restart
	// from the first byte. Example: with 10 bytes held and 6 read, the limit becomes 16.
	bb.position(bb.limit());
	bb.limit(bb.capacity());

	int reads = ch.read(bb);
	if (reads == -1) {
	    eof = true;
	}

	bb.flip();

	return reads;
    }
}
