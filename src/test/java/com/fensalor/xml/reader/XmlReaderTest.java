/*
 * Walks config files with a pull reader. takeStart and takeEnd consume elements in document order,
 * atStart looks at the next element without taking it, takeAttribute and peekAttribute read the
 * attributes of the element that was last started, and parse errors come out as ScanException
 * carrying the system id and a line number.
 */
package com.fensalor.xml.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;

public class XmlReaderTest {

    private static final String CONFIG =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<CONFIG>\n"
        + "\n"
        + "<SERVICE\n"
        + "    CLASS=\"com.fensalor.net.Muxer\"\n"
        + "    NAME=\"fensalor:service=Muxer\"\n"
        + "    >\n"
        + "    <ARG TYPE=\"int\" VALUE=\"6888\"/>\n"
        + "    <ATTRIBUTE NAME=\"Port\" VALUE=\"6888\"/>\n"
        + "    <ATTRIBUTE NAME=\"Banner\" VALUE=\"a &amp; b\"/>\n"
        + "</SERVICE>\n"
        + "\n"
        + "</CONFIG>\n";

    private static XmlReader open(String text) throws Exception {
        InputSource source = new InputSource(new StringReader(text));
        // The system id comes first in each ScanException message, as the message expected by the
        // malformed-file test shows.
        source.setSystemId("file:/domain/config/fensalor.conf");
        return XmlReader.open(source);
    }

    @Test
    public void readsServicesFile() throws Exception {
        XmlReader xr = open(CONFIG);
        xr.takeStart("CONFIG");
        assertTrue(xr.atStart("SERVICE"));
        xr.takeStart("SERVICE");
        assertEquals("com.fensalor.net.Muxer", xr.takeAttribute("CLASS"));
        // An attribute that is absent gives null.
        assertNull(xr.peekAttribute("CLASSPATH"));
        assertEquals("fensalor:service=Muxer", xr.peekAttribute("NAME"));
        assertTrue(xr.atStart("ARG"));
        // takeStart with no name accepts whatever element is next, here the ARG that atStart just
        // confirmed.
        xr.takeStart();
        assertEquals("int", xr.takeAttribute("TYPE"));
        assertEquals("6888", xr.takeAttribute("VALUE"));
        xr.takeEnd();
        xr.takeStart("ATTRIBUTE");
        assertEquals("Port", xr.takeAttribute("NAME"));
        xr.takeEnd();
        xr.takeStart("ATTRIBUTE");
        // The &amp; reference is decoded in the value that is returned.
        assertEquals("a & b", xr.takeAttribute("VALUE"));
        xr.takeEnd();
        xr.takeEnd("SERVICE");
        // After SERVICE the next thing is the end of CONFIG, so atStart is false.
        assertFalse(xr.atStart("SERVICE"));
        xr.takeEnd("CONFIG");
        xr.close();
    }

    @Test
    public void readsFileStartingWithStylesheetInstruction() throws Exception {
        // A processing instruction before the root is skipped; takeStart("CONFIG") still finds the
        // root.
        XmlReader xr = open("<?xml-stylesheet type=\"text/xsl\" href=\"conf.xsl\"?>\n"
                            + "<CONFIG>\n<SERVICE NAME=\"a\"/>\n</CONFIG>\n");
        xr.takeStart("CONFIG");
        xr.takeStart("SERVICE");
        assertEquals("a", xr.takeAttribute("NAME"));
        xr.takeEnd("SERVICE");
        xr.takeEnd("CONFIG");
        xr.close();
    }

    @Test
    public void reportsMalformedFileWithMessageAndLine() throws Exception {
        String bad = CONFIG.replace("VALUE=\"a &amp; b\"/>", "VALUE=\"a &amp; b\">");
        XmlReader xr = open(bad);
        try {
            xr.takeStart("CONFIG");
            xr.takeStart("SERVICE");
            // ARG and Port start and end normally; the takeEnd for the open Banner element meets
            // </SERVICE> and throws.
            while (xr.atStart()) {
                xr.takeStart();
                xr.takeEnd();
            }
            xr.takeEnd("SERVICE");
            fail("a malformed file was read");
        } catch (ScanException ex) {
            assertEquals(11, ex.getLineNumber());
            assertEquals("file:/domain/config/fensalor.conf: line 11: The element \"ATTRIBUTE\""
                         + " started on line 10 must be ended by the matching end tag"
                         + " \"</ATTRIBUTE>\".", ex.getMessage());
        }
    }

    @Test
    public void reportsDuplicateAttribute() throws Exception {
        try {
            open("<CONFIG>\n<SERVICE NAME=\"a\" NAME=\"b\"/>\n</CONFIG>").takeStart("CONFIG");
            fail("a duplicate attribute was accepted");
        } catch (ScanException ex) {
            assertEquals(2, ex.getLineNumber());
            assertTrue(ex.getMessage(), ex.getMessage().endsWith(
                "The attribute \"NAME\" is given more than once in the same start tag."));
        }
    }
}
