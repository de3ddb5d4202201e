package com.fensalor.util;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Returns the byte buffer associated with this object.
 */
public interface ByteBuffered {
    /**
     * Gives the object's contents as a ByteBuffer; may fail with IOException.
     */
    ByteBuffer getByteBuffer() throws IOException;
}
