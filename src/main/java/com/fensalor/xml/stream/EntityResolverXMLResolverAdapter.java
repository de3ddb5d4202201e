/*
 * Lets a SAX parser use a StAX XMLResolver for external entities. Each SAX lookup is forwarded
 * with only the public and system ids, and the result is turned into an InputSource. A byte stream
 * is wrapped as it is. A stream or event reader is first written out as XML text into memory and
 * then offered as a character reader. Resolver failures surface as SAXException.
 */
package com.fensalor.xml.stream;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EntityResolverXMLResolverAdapter implements EntityResolver {
    private XMLResolver resolver;

    public EntityResolverXMLResolverAdapter(XMLResolver resolver) {
        this.resolver = resolver;
    }

    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        try {
            // The SAX callback supplies no base URI or namespace, so both are passed as null.
            Object result = resolver.resolveEntity(publicId, systemId, null, null);

            if (result instanceof InputStream) {
                return new InputSource((InputStream)result);
            } else if (result instanceof XMLStreamReader) {
                Reader reader = createReader((XMLStreamReader)result);
                return new InputSource(reader);
            } else if (result instanceof XMLEventReader) {
                Reader reader = createReader((XMLEventReader)result);
                return new InputSource(reader);
            } else {
                // Any other result, null included, returns null, which SAX takes as a request to
                // open the system id itself.
                return null;
            }
        } catch (XMLStreamException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Wraps the stream reader as an event reader so both reader kinds share one serialization
     * path.
     */
    private Reader createReader(XMLStreamReader r) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        XMLEventReader reader = factory.createXMLEventReader(r);
        return createReader(reader);
    }
        
    private Reader createReader(XMLEventReader r) throws XMLStreamException {
        CharArrayWriter cw = new CharArrayWriter();
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLEventWriter writer = factory.createXMLEventWriter(cw);
        // Copies every remaining event. The writer is flushed and closed before the buffer is read
        // so no pending output is lost. The source reader is closed because its content is now
        // held in memory.
        writer.add(r);
        writer.flush();
        writer.close();
        r.close();
        char buf[] = cw.toCharArray();
        return new CharArrayReader(buf);
    }
}
