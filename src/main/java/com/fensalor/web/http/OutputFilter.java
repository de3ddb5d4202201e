package com.fensalor.web.http;

import java.io.IOException;

public interface OutputFilter extends OutputBuffer {
    /**
     * Gives this filter another OutputBuffer to use.
     */
    void setBuffer(OutputBuffer buffer);

    /**
     * Called on completed response, return how many bytes has actually
     * written to this filter.
     */
    long end() throws IOException;
}
