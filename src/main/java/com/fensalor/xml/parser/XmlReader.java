package com.fensalor.xml.parser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * A reader of an XML entity that finds the entity's encoding itself: from
 * its byte order mark, from its first bytes, and from the encoding of its
 * XML (or text) declaration, as XML 1.0 Appendix F describes. A byte order
 * mark is not passed on. UTF-8 is used when nothing else is found.
 */
public class XmlReader extends Reader {

    private static final int LOOKAHEAD = 1024;

    private final Reader in;
    private final String encoding;

    private XmlReader(Reader in, String encoding) {
        this.in = in;
        this.encoding = encoding;
    }

    /**
     * Returns a reader of the stream in the encoding that the stream
     * itself tells.
     */
    public static Reader createReader(InputStream stream) throws IOException {
        return createReader(stream, null);
    }

    /**
     * Returns a reader of the stream in the given encoding, or, when it is
     * null, in the encoding that the stream itself tells.
     */
    public static Reader createReader(InputStream stream, String encoding)
        throws IOException {
        InputStream bin = stream.markSupported() ? stream : new BufferedInputStream(stream);
        bin.mark(LOOKAHEAD);
        byte[] b = new byte[LOOKAHEAD];
        int n = 0;
        while (n < 4) {
            int r = bin.read(b, n, 4 - n);
            if (r < 0) {
                break;
            }
            n += r;
        }
        int skip = 0;
        String detected = null;
        boolean ascii = false;
        if (n >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF) {
            detected = "UTF-8";
            skip = 3;
        } else if (n >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF) {
            detected = "UTF-16BE";
            skip = 2;
        } else if (n >= 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE) {
            detected = "UTF-16LE";
            skip = 2;
        } else if (n >= 4 && b[0] == 0 && b[1] == '<' && b[2] == 0 && b[3] == '?') {
            detected = "UTF-16BE";
        } else if (n >= 4 && b[0] == '<' && b[1] == 0 && b[2] == '?' && b[3] == 0) {
            detected = "UTF-16LE";
        } else if (n >= 4 && (b[0] & 0xff) == 0x4C && (b[1] & 0xff) == 0x6F
                   && (b[2] & 0xff) == 0xA7 && (b[3] & 0xff) == 0x94) {
            detected = "Cp037";
        } else if (n >= 4 && b[0] == '<' && b[1] == '?' && b[2] == 'x' && b[3] == 'm') {
            ascii = true;
        }

        if (encoding == null && ascii) {
            // Read the declaration up to "?>" and take its encoding.
            while (n < LOOKAHEAD) {
                int r = bin.read(b, n, LOOKAHEAD - n);
                if (r < 0) {
                    break;
                }
                n += r;
                if (indexOf(b, n, "?>") >= 0) {
                    break;
                }
            }
            encoding = declaredEncoding(new String(b, 0, n, "ISO-8859-1"));
        }
        if (encoding == null) {
            encoding = detected != null ? detected : "UTF-8";
        }

        bin.reset();
        if (skip > 0) {
            // A byte order mark decides the encoding; it is not passed on.
            for (int i = 0; i < skip; i++) {
                bin.read();
            }
            encoding = detected;
        }
        return new XmlReader(new InputStreamReader(bin, encoding), encoding);
    }

    private static int indexOf(byte[] b, int n, String s) {
        outer:
        for (int i = 0; i + s.length() <= n; i++) {
            for (int j = 0; j < s.length(); j++) {
                if (b[i + j] != s.charAt(j)) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * The value of the encoding pseudo-attribute of a declaration, or null.
     */
    private static String declaredEncoding(String decl) {
        int end = decl.indexOf("?>");
        if (end >= 0) {
            decl = decl.substring(0, end);
        }
        int i = decl.indexOf("encoding");
        if (i < 0) {
            return null;
        }
        i += "encoding".length();
        while (i < decl.length() && Character.isWhitespace(decl.charAt(i))) {
            i++;
        }
        if (i >= decl.length() || decl.charAt(i) != '=') {
            return null;
        }
        i++;
        while (i < decl.length() && Character.isWhitespace(decl.charAt(i))) {
            i++;
        }
        if (i >= decl.length()) {
            return null;
        }
        char quote = decl.charAt(i);
        if (quote != '"' && quote != '\'') {
            return null;
        }
        int close = decl.indexOf(quote, i + 1);
        if (close < 0) {
            return null;
        }
        return decl.substring(i + 1, close);
    }

    /**
     * The encoding the entity is read in.
     */
    public String getEncoding() {
        return encoding;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        return in.read(cbuf, off, len);
    }

    public boolean ready() throws IOException {
        return in.ready();
    }

    public void close() throws IOException {
        in.close();
    }
}
