package com.fensalor.web.http;

import java.io.IOException;

/**
 * A output buffer.
 */
public interface OutputBuffer {
    /**
     * Writes the contents of the specified bytes to this buffer.
     */
    void doWrite(byte[] b, int off, int len) throws IOException;
}
