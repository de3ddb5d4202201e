/*
 * Passes every character write, flush and close straight to the wrapped Writer and holds no buffer
 * of its own. Because of that, the buffer-clearing operations fail and the remaining buffer space
 * is reported as zero.
 */
package com.fensalor.web.jsp.runtime;

import java.io.IOException;
import java.io.Writer;

/**
 * NONE buffering JspWriter
 */
public class DelegateJspWriter extends AbstractJspWriter {
    
    private Writer writer;
    
    public DelegateJspWriter(Writer writer) {
        this.writer = writer;
    }

    public void write(int c) throws IOException {
        writer.write(c);
    }
    
    public void write(char[] cbuf) throws IOException {
        writer.write(cbuf);
    }
    
    public void write(char[] cbuf, int off, int len) throws IOException {
        writer.write(cbuf, off, len);
    }
    
    public void write(String str) throws IOException {
        writer.write(str);
    }
    
    public void write(String str, int off, int len) throws IOException {
        writer.write(str, off, len);
    }
    
    public void flush() throws IOException {
        writer.flush();
    }
    
    /**
     * Output has already reached the target Writer and cannot be taken back, so both clear methods
     * signal this with an IOException.
     */
    public void clear() throws IOException {
        throw new IOException("The JspWriter is unbuffered");
    }
    
    public void clearBuffer() throws IOException {
        throw new IOException("The JspWriter is unbuffered");
    }
    
    /**
     * Zero because there is no buffer to fill.
     */
    public int getRemaining() {
        return 0;
    }
    
    public void close() throws IOException {
        writer.close();
    }
    
}
