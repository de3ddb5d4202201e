/*
 * Implements every print and println of JspWriter by turning the value into text and passing it to
 * write, which a subclass supplies. println methods print and then write the platform line
 * separator. The no-argument constructor declares no buffer and auto-flush.
 */
package com.fensalor.web.jsp.runtime;

import java.io.IOException;

import javax.servlet.jsp.JspWriter;

/**
 * A JspWriter whose print, println and newLine methods all go through write.
 */
public abstract class AbstractJspWriter extends JspWriter {

    /**
     * Read once when the class loads, so newLine always writes the platform separator, such as
     * "\n" or "\r\n".
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    protected AbstractJspWriter() {
        super(NO_BUFFER, true);
    }

    protected AbstractJspWriter(int bufferSize, boolean autoFlush) {
        super(bufferSize, autoFlush);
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
        // A null string is written as the four characters "null" rather than failing.
        write(s == null ? "null" : s);
    }

    public void print(Object obj) throws IOException {
        // String.valueOf also gives "null" for a null object.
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
}
