/*
 * Translates each StAX event into the matching stream writer call, so output, namespace checks and
 * buffering are whatever the wrapped writer does. The namespace and context methods, flush and
 * close simply delegate to that writer.
 */
package com.fensalor.xml.stream;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.Comment;
import javax.xml.stream.events.DTD;
import javax.xml.stream.events.EntityReference;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.ProcessingInstruction;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * An event writer that writes each event through a stream writer.
 */
public class XMLEventWriterImpl implements XMLEventWriter {
    private XMLStreamWriter writer;

    public XMLEventWriterImpl(XMLStreamWriter writer) {
	this.writer = writer;
    }

    public void add(XMLEvent event) throws XMLStreamException {
	switch (event.getEventType()) {
	case XMLEvent.START_ELEMENT: {
	    StartElement se = event.asStartElement();
	    QName name = se.getName();
	    writer.writeStartElement(name.getPrefix(), name.getLocalPart(), name.getNamespaceURI());
	    // A start element carries its own namespace declarations and attributes, and each is
	    // passed back through add. Namespaces go first so their prefixes are declared before the
	    // attributes that use them, and a null iterator is treated as empty.
	    Iterator namespaces = se.getNamespaces();
	    while (namespaces != null && namespaces.hasNext()) {
		add((Namespace) namespaces.next());
	    }
	    Iterator attributes = se.getAttributes();
	    while (attributes != null && attributes.hasNext()) {
		add((Attribute) attributes.next());
	    }
	    break;
	}
	// No name is given here, because the stream writer closes the element it opened last, so start
	// and end events must be added in nesting order.
	case XMLEvent.END_ELEMENT:
	    writer.writeEndElement();
	    break;
	case XMLEvent.ATTRIBUTE: {
	    Attribute a = (Attribute) event;
	    QName name = a.getName();
	    // The argument order is prefix, namespace URI, local name, unlike writeStartElement above,
	    // which takes the local name before the URI.
	    writer.writeAttribute(name.getPrefix(), name.getNamespaceURI(), name.getLocalPart(),
				  a.getValue());
	    break;
	}
	case XMLEvent.NAMESPACE: {
	    Namespace ns = (Namespace) event;
	    if (ns.isDefaultNamespaceDeclaration()) {
		writer.writeDefaultNamespace(ns.getNamespaceURI());
	    } else {
		writer.writeNamespace(ns.getPrefix(), ns.getNamespaceURI());
	    }
	    break;
	}
	case XMLEvent.CHARACTERS:
	// Ignorable whitespace is written as ordinary character data.
	case XMLEvent.SPACE: {
	    Characters c = event.asCharacters();
	    writer.writeCharacters(c.getData());
	    break;
	}
	case XMLEvent.CDATA:
	    writer.writeCData(event.asCharacters().getData());
	    break;
	case XMLEvent.COMMENT:
	    writer.writeComment(((Comment) event).getText());
	    break;
	case XMLEvent.PROCESSING_INSTRUCTION: {
	    ProcessingInstruction pi = (ProcessingInstruction) event;
	    writer.writeProcessingInstruction(pi.getTarget(), pi.getData());
	    break;
	}
	case XMLEvent.START_DOCUMENT: {
	    StartDocument sd = (StartDocument) event;
	    // The encoding is passed only when the source document declared one; otherwise the writer
	    // is given just the version.
	    if (sd.encodingSet()) {
		writer.writeStartDocument(sd.getCharacterEncodingScheme(), sd.getVersion());
	    } else {
		writer.writeStartDocument(sd.getVersion());
	    }
	    break;
	}
	case XMLEvent.END_DOCUMENT:
	    writer.writeEndDocument();
	    break;
	case XMLEvent.ENTITY_REFERENCE:
	    writer.writeEntityRef(((EntityReference) event).getName());
	    break;
	case XMLEvent.DTD:
	    writer.writeDTD(((DTD) event).getDocumentTypeDeclaration());
	    break;
	// Other event types, such as entity or notation declarations, have no matching stream writer
	// call here and are rejected.
	default:
	    throw new XMLStreamException("Cannot write event " + event);
	}
    }

    public void add(XMLEventReader reader) throws XMLStreamException {
	// Drains the reader to its end and writes every event, including the document start and end if
	// the reader yields them.
	while (reader.hasNext()) {
	    add(reader.nextEvent());
	}
    }

    public void flush() throws XMLStreamException {
	writer.flush();
    }

    public void close() throws XMLStreamException {
	writer.close();
    }

    public String getPrefix(String uri) throws XMLStreamException {
	return writer.getPrefix(uri);
    }

    public void setPrefix(String prefix, String uri) throws XMLStreamException {
	writer.setPrefix(prefix, uri);
    }

    public void setDefaultNamespace(String uri) throws XMLStreamException {
	writer.setDefaultNamespace(uri);
    }

    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
	writer.setNamespaceContext(context);
    }

    public NamespaceContext getNamespaceContext() {
	return writer.getNamespaceContext();
    }
}
