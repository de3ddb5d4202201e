package com.fensalor.net;

import java.io.IOException;

/**
 * A stream-like view of a region of an underlying buffer.
 *
 */
public abstract class InputBuffer {

    public static final int LOOKAHEAD_LIMIT = 24;

    protected InputBuffer() {}

    /**
     * Returns the next byte, or -1 when there are no more; ChannelInputBuffer behaves this way.
     */
    public abstract int get() throws IOException;

    public abstract void rewind() throws IOException;
}
