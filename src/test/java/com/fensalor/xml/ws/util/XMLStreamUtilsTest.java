/*
 * Checks that XMLStreamUtils.skipToNextSiblingElement moves a reader from an element's start tag
 * past its whole content to the next sibling's start tag, or to the parent's end tag after the
 * last child.
 */
package com.fensalor.xml.ws.util;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.junit.Test;

public class XMLStreamUtilsTest {

    @Test
    public void skipsAnElementWithItsContentToTheNextSibling() throws Exception {
        XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(
            "<session><description>a <b>bold</b> text</description>\n  <display-name>x</display-name>"
            + "<ejb-name>E</ejb-name></session>"));
        // The first nextTag reaches session's start tag, the second description's.
        r.nextTag();
        r.nextTag();
        assertEquals("description", r.getLocalName());
        // description holds text around a nested b element, and a newline and spaces follow it;
        // all must be passed over.
        XMLStreamUtils.skipToNextSiblingElement(r);
        assertEquals("display-name", r.getLocalName());
        XMLStreamUtils.skipToNextSiblingElement(r);
        assertEquals("ejb-name", r.getLocalName());
        // the last child leaves the reader on the end of the parent
        XMLStreamUtils.skipToNextSiblingElement(r);
        assertEquals(XMLStreamConstants.END_ELEMENT, r.getEventType());
        assertEquals("session", r.getLocalName());
    }
}
