/*
 * Checks how XmlReader.createReader chooses a charset from the first bytes of a stream: from the
 * encoding declaration, from a byte order mark, or UTF-8 when neither is there. Each test also
 * reads the decoded text back and compares it with the source string.
 */
package com.fensalor.xml.parser;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.Reader;

import org.junit.Test;

public class XmlReaderTest {

    private static String readAll(Reader r) throws Exception {
        StringBuilder sb = new StringBuilder();
        int c;
        // Reads one char at a time until read() returns -1.
        while ((c = r.read()) >= 0) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    @Test
    public void takesEncodingFromDeclaration() throws Exception {
        String doc = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>caf\u00e9</a>";
        XmlReader r = (XmlReader) XmlReader.createReader(
            new ByteArrayInputStream(doc.getBytes("ISO-8859-1")));
        assertEquals("ISO-8859-1", r.getEncoding());
        assertEquals(doc, readAll(r));
    }

    @Test
    public void byteOrderMarkDecidesAndIsDropped() throws Exception {
        String doc = "<?xml version=\"1.0\" encoding=\"UTF-16\"?><a>\u4e2d</a>";
        byte[] body = doc.getBytes("UTF-16LE");
        byte[] bytes = new byte[body.length + 2];
        // FF FE is the little-endian UTF-16 byte order mark, so getEncoding must report UTF-16LE
        // and not the declared UTF-16.
        bytes[0] = (byte) 0xFF;
        bytes[1] = (byte) 0xFE;
        System.arraycopy(body, 0, bytes, 2, body.length);
        XmlReader r = (XmlReader) XmlReader.createReader(new ByteArrayInputStream(bytes));
        assertEquals("UTF-16LE", r.getEncoding());
        // The decoded text equals doc, which has no BOM, so the two mark bytes must not appear as
        // a character.
        assertEquals(doc, readAll(r));
    }

    @Test
    public void defaultsToUtf8() throws Exception {
        String doc = "<a>\u00fc</a>";
        XmlReader r = (XmlReader) XmlReader.createReader(
            new ByteArrayInputStream(doc.getBytes("UTF-8")));
        assertEquals("UTF-8", r.getEncoding());
        assertEquals(doc, readAll(r));
    }
}
