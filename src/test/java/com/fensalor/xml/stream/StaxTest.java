/*
 * Checks that XMLInputFactory, XMLOutputFactory and XMLEventFactory.newInstance() return this
 * package's implementations, and then tests cursor reading, event round trips and stream writing
 * through them. Every result is compared with an exact string, so attribute order, quoting,
 * escaping and empty-element form are all part of what is tested.
 */
package com.fensalor.xml.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.StartElement;

import com.fensalor.xml.stream.event.XMLEventFactoryImpl;

import org.junit.Test;

public class StaxTest {

    private static final String DOC =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!-- c --><r xmlns=\"urn:a\" xmlns:p=\"urn:p\""
        + " x=\"1\"><p:e p:y=\"&lt;2\">t&amp;u</p:e><f/><![CDATA[x<y]]><?pi d?></r>";

    @Test
    public void readsAndWritesThroughTheRegisteredFactories() throws Exception {
        XMLInputFactory in = XMLInputFactory.newInstance();
        XMLOutputFactory out = XMLOutputFactory.newInstance();
        assertTrue(in instanceof XMLInputFactoryImpl);
        assertTrue(out instanceof XMLOutputFactoryImpl);
        assertTrue(XMLEventFactory.newInstance() instanceof XMLEventFactoryImpl);

        XMLStreamReader r = in.createXMLStreamReader(new StringReader(DOC));
        // The reader starts at START_DOCUMENT, so the XML declaration produces no event and the
        // first next() gives the comment.
        assertEquals(XMLStreamConstants.COMMENT, r.next());
        assertEquals(XMLStreamConstants.START_ELEMENT, r.next());
        // The element has no prefix, so it takes the default namespace urn:a that it declares
        // itself.
        assertEquals("urn:a", r.getNamespaceURI());
        assertEquals("1", r.getAttributeValue(null, "x"));
        assertEquals(XMLStreamConstants.START_ELEMENT, r.next());
        assertEquals("urn:p", r.getNamespaceURI());
        assertEquals("e", r.getLocalName());
        // The attribute is looked up by namespace URI and local name, and &lt; comes back decoded
        // as '<'.
        assertEquals("<2", r.getAttributeValue("urn:p", "y"));
        // getElementText joins the element's text with the &amp; decoded, and leaves the reader on
        // the END_ELEMENT.
        assertEquals("t&u", r.getElementText());
        r.close();

        StringWriter sw = new StringWriter();
        XMLEventWriter ew = out.createXMLEventWriter(sw);
        // Adding the event reader copies all of its events. The exact match afterwards requires
        // the declaration, comment, namespace declarations, escapes, the empty <f/>, the CDATA
        // section and the processing instruction to be written back unchanged.
        ew.add(in.createXMLEventReader(new StringReader(DOC)));
        ew.flush();
        assertEquals(DOC, sw.toString());
    }

    @Test
    public void streamWriterClosesEmptyElementAndEscapes() throws Exception {
        StringWriter sw = new StringWriter();
        XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
        w.writeStartDocument("UTF-8", "1.0");
        // setPrefix binds p to urn:p, so writeStartElement writes p:doc, while writeNamespace
        // writes the xmlns:p attribute.
        w.setPrefix("p", "urn:p");
        w.writeStartElement("urn:p", "doc");
        w.writeNamespace("p", "urn:p");
        // Both '<' and '"' are escaped in an attribute value, as the expected string shows.
        w.writeAttribute("a", "1<\"");
        // The empty element stays open for writeAttribute; the next writeCharacters closes it as
        // "/>".
        w.writeEmptyElement("e");
        w.writeAttribute("k", "v");
        w.writeCharacters("x & y");
        // writeEndDocument closes p:doc, which is still open.
        w.writeEndDocument();
        w.close();
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><p:doc xmlns:p=\"urn:p\""
                     + " a=\"1&lt;&quot;\"><e k=\"v\"/>x &amp; y</p:doc>", sw.toString());
    }

    @Test
    public void streamWriterEndsDocumentAfterEmptyRoot() throws Exception {
        StringWriter sw = new StringWriter();
        XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(sw);
        w.writeStartDocument("UTF-8", "1.0");
        // Closed with "/>" by writeEndDocument even though no other write follows it.
        w.writeEmptyElement("r");
        w.writeAttribute("a", "1");
        w.writeEndDocument();
        w.close();
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><r a=\"1\"/>", sw.toString());
    }

    @Test
    public void startElementEventsKeepTheirNamespaceContext() throws Exception {
        XMLEventReader er = XMLInputFactory.newInstance().createXMLEventReader(
            new StringReader("<r xmlns:p=\"urn:a\"><e xmlns:p=\"urn:b\"/></r>"));
        er.nextEvent();
        StartElement r = er.nextEvent().asStartElement();
        StartElement e = er.nextEvent().asStartElement();
        // Reads past e's END_ELEMENT before checking, so each StartElement must keep its own
        // bindings: the inner urn:b does not overwrite urn:a for r.
        er.nextEvent();
        assertEquals("urn:a", r.getNamespaceContext().getNamespaceURI("p"));
        assertEquals("urn:b", e.getNamespaceContext().getNamespaceURI("p"));
    }

    @Test
    public void eventsMadeByTheFactoryCanBeWritten() throws Exception {
        XMLEventFactory ef = XMLEventFactory.newInstance();
        StringWriter sw = new StringWriter();
        XMLEventWriter ew = XMLOutputFactory.newInstance().createXMLEventWriter(sw);
        ew.add(ef.createStartDocument());
        ew.add(ef.createStartElement("", "", "x"));
        ew.add(ef.createCharacters("hi"));
        ew.add(ef.createEndElement("", "", "x"));
        ew.add(ef.createEndDocument());
        ew.flush();
        // A start document made without arguments writes only the version, with no encoding.
        assertEquals("<?xml version=\"1.0\"?><x>hi</x>", sw.toString());
    }
}
