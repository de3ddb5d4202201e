package com.fensalor.xml.writer;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes an XML document to a character stream.
 *
 * <p>A start tag stays open after writeStartTag, so that the following
 * writeAttribute calls land inside it; the next text, child, end tag or raw
 * write closes it (an element with no content is written as an empty tag).
 * writeAttribute writes <code> name="value"</code> at the current point, so
 * that a caller may also open a tag by hand with write("&lt;TAG").
 *
 * <p>With an indent of 0 or more, start and end tags go on lines of their
 * own, indented by that many spaces a level; no white space is added inside
 * an element holding text. An indent of -1 adds no white space at all.
 */
public class XmlWriter {

    private static final int DEFAULT_INDENT = 2;

    private Writer out;
    private int indent;
    private int level;

    /** A start tag is open, waiting for attributes. */
    private boolean tagOpen;

    /** Nothing has been written yet on the current line. */
    private boolean lineStart = true;

    /** Per open element: it holds text, so no white space is added in it. */
    private boolean[] mixed = new boolean[16];
    private int depth;

    public XmlWriter(Writer out) {
        this(out, DEFAULT_INDENT);
    }

    public XmlWriter(Writer out, int indent) {
        this.out = out;
        this.indent = indent;
    }

    public void writeXmlDeclaration(String encoding) throws IOException {
        writeXmlDeclaration(null, encoding);
    }

    public void writeXmlDeclaration(String version, String encoding)
        throws IOException {
        closeTag();
        out.write("<?xml version=\"");
        out.write(version == null ? "1.0" : version);
        out.write('"');
        if (encoding != null) {
            out.write(" encoding=\"");
            out.write(encoding);
            out.write('"');
        }
        out.write("?>");
        lineStart = false;
        newline();
    }

    public void writeDocType(String root, String publicId, String systemId)
        throws IOException {
        closeTag();
        breakLine();
        out.write("<!DOCTYPE ");
        out.write(root);
        if (publicId != null) {
            out.write(" PUBLIC \"");
            out.write(publicId);
            out.write('"');
            if (systemId != null) {
                out.write(" \"");
                out.write(systemId);
                out.write('"');
            }
        } else if (systemId != null) {
            out.write(" SYSTEM \"");
            out.write(systemId);
            out.write('"');
        }
        out.write('>');
        lineStart = false;
        newline();
    }

    public void writeStartTag(String name) throws IOException {
        closeTag();
        breakLine();
        out.write('<');
        out.write(name);
        lineStart = false;
        tagOpen = true;
        level++;
        if (depth == mixed.length) {
            boolean[] a = new boolean[depth * 2];
            System.arraycopy(mixed, 0, a, 0, depth);
            mixed = a;
        }
        mixed[depth++] = false;
    }

    public void writeAttribute(String name, String value) throws IOException {
        if (lineStart) {
            writeIndent();
        }
        out.write(' ');
        out.write(name);
        out.write("=\"");
        escape(value == null ? "" : value, true);
        out.write('"');
        lineStart = false;
    }

    public void writeEndTag(String name) throws IOException {
        if (level > 0) {
            level--;
        }
        boolean text = depth > 0 && mixed[depth - 1];
        if (depth > 0) {
            depth--;
        }
        if (tagOpen) {
            out.write("/>");
            tagOpen = false;
        } else {
            if (!text) {
                breakLine();
            }
            out.write("</");
            out.write(name);
            out.write('>');
        }
        lineStart = false;
    }

    public void writeEmptyTag(String name) throws IOException {
        closeTag();
        breakLine();
        out.write('<');
        out.write(name);
        out.write("/>");
        lineStart = false;
    }

    public void writeTaggedText(String tag, String text) throws IOException {
        writeStartTag(tag);
        writeText(text);
        writeEndTag(tag);
    }

    public void writeText(String text) throws IOException {
        closeTag();
        markText();
        if (text != null) {
            escape(text, false);
        }
    }

    public void writeText(char[] text, int start, int length)
        throws IOException {
        writeText(new String(text, start, length));
    }

    public void writeCDATA(String text) throws IOException {
        closeTag();
        markText();
        out.write("<![CDATA[");
        if (text != null) {
            // "]]>" would end the section early: it is split over two sections.
            int from = 0;
            int i;
            while ((i = text.indexOf("]]>", from)) >= 0) {
                out.write(text, from, i + 2 - from);
                out.write("]]><![CDATA[");
                from = i + 2;
            }
            out.write(text, from, text.length() - from);
        }
        out.write("]]>");
    }

    public void writeCDATA(char[] text, int start, int length)
        throws IOException {
        writeCDATA(new String(text, start, length));
    }

    public void writeComment(String text) throws IOException {
        closeTag();
        breakLine();
        out.write("<!--");
        if (text != null) {
            out.write(text);
        }
        out.write("-->");
        lineStart = false;
    }

    public void writeProcessingInstruction(String target, String data)
        throws IOException {
        closeTag();
        breakLine();
        out.write("<?");
        out.write(target);
        if (data != null && data.length() > 0) {
            out.write(' ');
            out.write(data);
        }
        out.write("?>");
        lineStart = false;
    }

    /**
     * Writes the string as it is (indented when it starts a line).
     */
    public void write(String s) throws IOException {
        closeTag();
        markText();
        if (s.length() > 0) {
            if (lineStart) {
                writeIndent();
            }
            out.write(s);
            lineStart = false;
        }
    }

    public void write(char c) throws IOException {
        write(String.valueOf(c));
    }

    /**
     * Ends the current line. An open start tag stays open, so that more
     * attributes may follow on the next lines.
     */
    public void writeln() throws IOException {
        out.write('\n');
        lineStart = true;
    }

    public void writeln(String s) throws IOException {
        write(s);
        writeln();
    }

    public void indentPlus() {
        level++;
    }

    public void indentMinus() {
        if (level > 0) {
            level--;
        }
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void close() throws IOException {
        closeTag();
        out.close();
    }

    private void closeTag() throws IOException {
        if (tagOpen) {
            out.write('>');
            tagOpen = false;
            lineStart = false;
        }
    }

    private void markText() {
        if (depth > 0) {
            mixed[depth - 1] = true;
        }
    }

    /**
     * Starts a new, indented line for markup, unless white space would
     * change the text of the enclosing element.
     */
    private void breakLine() throws IOException {
        if (indent < 0 || (depth > 0 && mixed[depth - 1])) {
            return;
        }
        if (!lineStart) {
            out.write('\n');
            lineStart = true;
        }
        writeIndent();
    }

    private void newline() throws IOException {
        if (indent >= 0) {
            out.write('\n');
            lineStart = true;
        }
    }

    private void writeIndent() throws IOException {
        if (indent > 0) {
            for (int i = level * indent; i > 0; i--) {
                out.write(' ');
            }
        }
        lineStart = false;
    }

    private void escape(String s, boolean attribute) throws IOException {
        int len = s.length();
        int from = 0;
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            String rep;
            switch (c) {
            case '&':
                rep = "&amp;";
                break;
            case '<':
                rep = "&lt;";
                break;
            case '>':
                rep = "&gt;";
                break;
            case '"':
                rep = attribute ? "&quot;" : null;
                break;
            case '\n':
                rep = attribute ? "&#10;" : null;
                break;
            case '\r':
                rep = "&#13;";
                break;
            case '\t':
                rep = attribute ? "&#9;" : null;
                break;
            default:
                rep = null;
            }
            if (rep != null) {
                out.write(s, from, i - from);
                out.write(rep);
                from = i + 1;
            }
        }
        out.write(s, from, len - from);
    }
}
