/*
 * Keeps a tag body's output in a char array that grows as needed; nothing reaches the enclosing
 * writer until writeOut copies it there. getString and getReader read the chars written so far.
 * clear drops them but keeps the array. After close, writes throw IOException, while reading and
 * writeOut still work.
 */
package com.fensalor.web.jsp.runtime;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * The body of a tag: a char buffer that grows as it is written.
 */
public class BodyContentImpl extends BodyContent {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Starts at 512 chars; only grow replaces it, and it never shrinks.
     */
    private char[] cb = new char[512];
    /**
     * The count of valid chars in cb, and the index of the next free slot.
     */
    private int nextChar;
    private boolean closed;

    public BodyContentImpl(JspWriter enclosingWriter) {
        super(enclosingWriter);
    }

    private void ensureOpen() throws IOException {
        if (closed)
            throw new IOException("Stream closed");
    }

    private void grow(int len) {
        int n = nextChar + len;
        if (n > cb.length) {
            // At least doubles: with length 512, nextChar 500 and len 100, n is 600 and the new
            // size is max(600, 1024) = 1024; with len 2000 it is 2500.
            char[] tmp = new char[Math.max(n, cb.length * 2)];
            System.arraycopy(cb, 0, tmp, 0, nextChar);
            cb = tmp;
        }
    }

    public void write(int c) throws IOException {
        ensureOpen();
        grow(1);
        // The cast keeps only the low 16 bits of c.
        cb[nextChar++] = (char)c;
    }

    public void write(char[] buf, int off, int len) throws IOException {
        ensureOpen();
        grow(len);
        // An off or len outside buf makes arraycopy throw after the buffer has grown, and nextChar
        // stays unchanged.
        System.arraycopy(buf, off, cb, nextChar, len);
        nextChar += len;
    }

    public void write(char[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

    public void write(String s, int off, int len) throws IOException {
        ensureOpen();
        grow(len);
        s.getChars(off, off + len, cb, nextChar);
        nextChar += len;
    }

    public void write(String s) throws IOException {
        write(s, 0, s.length());
    }

    public void newLine() throws IOException {
        write(LINE_SEPARATOR);
    }

    public void print(boolean b) throws IOException {
        write(b ? "true" : "false");
    }

    public void print(char c) throws IOException {
        write(c);
    }

    public void print(int i) throws IOException {
        write(String.valueOf(i));
    }

    public void print(long l) throws IOException {
        write(String.valueOf(l));
    }

    public void print(float f) throws IOException {
        write(String.valueOf(f));
    }

    public void print(double d) throws IOException {
        write(String.valueOf(d));
    }

    public void print(char[] s) throws IOException {
        write(s);
    }

    public void print(String s) throws IOException {
        // A null string is written as "null".
        write(s == null ? "null" : s);
    }

    public void print(Object obj) throws IOException {
        write(String.valueOf(obj));
    }

    public void println() throws IOException {
        newLine();
    }

    public void println(boolean x) throws IOException {
        print(x);
        newLine();
    }

    public void println(char x) throws IOException {
        print(x);
        newLine();
    }

    public void println(int x) throws IOException {
        print(x);
        newLine();
    }

    public void println(long x) throws IOException {
        print(x);
        newLine();
    }

    public void println(float x) throws IOException {
        print(x);
        newLine();
    }

    public void println(double x) throws IOException {
        print(x);
        newLine();
    }

    public void println(char[] x) throws IOException {
        print(x);
        newLine();
    }

    public void println(String x) throws IOException {
        print(x);
        newLine();
    }

    public void println(Object x) throws IOException {
        print(x);
        newLine();
    }

    public void clear() throws IOException {
        // Does not check closed and keeps the allocated capacity.
        nextChar = 0;
    }

    public void clearBuffer() throws IOException {
        clear();
    }

    public void close() throws IOException {
        // Only blocks later writes; the buffered chars are neither flushed nor dropped.
        closed = true;
    }

    /**
     * The buffer grows without bound, so there is never less than none left.
     */
    public int getRemaining() {
        return 0;
    }

    public Reader getReader() {
        // CharArrayReader reads cb in place without copying, so a clear followed by new writes
        // changes what an unread reader returns.
        return new CharArrayReader(cb, 0, nextChar);
    }

    public String getString() {
        return new String(cb, 0, nextChar);
    }

    public void writeOut(Writer out) throws IOException {
        // Does not clear the buffer, so calling it twice writes the body twice.
        out.write(cb, 0, nextChar);
    }
}
