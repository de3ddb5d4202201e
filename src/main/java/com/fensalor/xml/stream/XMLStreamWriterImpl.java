/*
 * Implements XMLStreamWriter on top of an XmlWriter, turning StAX calls into tag, attribute and
 * text writes. A stack of qualified names lets end tags be written without the caller naming them,
 * and writeEndDocument closes whatever is still open. NamespaceContextImpl gets one scope per
 * element, so bindings from writeNamespace or setPrefix can supply prefixes for later names. Empty
 * elements are written as start tags and flagged, and the next start, end or content call closes
 * them first. Attributes must therefore follow writeStartElement or writeEmptyElement directly.
 * IOExceptions are rethrown as XMLStreamException.
 */
package com.fensalor.xml.stream;

import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.Stack;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLStreamWriterImpl implements XMLStreamWriter {
    private XmlWriter impl;
    private NamespaceContextImpl context;
    private Stack<String> elements;
    /**
     * True between writeEmptyElement and the next call that goes through closeEmptyTag, which then
     * writes the matching end tag.
     */
    private boolean emptyTagOpen;

    XMLStreamWriterImpl(XmlWriter impl) {
	this.impl = impl;
	context = new NamespaceContextImpl();
	elements = new Stack<>();
    }

    public void close() throws XMLStreamException {
	try {
	    impl.close();
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void flush() throws XMLStreamException {
	try {
	    impl.flush();
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public Object getProperty(String name) {
	return null;
    }

    public void writeStartDocument() throws XMLStreamException {
	writeStartDocument(null, null);
    }

    public void writeStartDocument(String version) throws XMLStreamException {
	writeStartDocument(null, version);
    }

    public void writeStartDocument(String encoding, String version)
	throws XMLStreamException {
	try {
	    // The declaration call takes version before encoding, the reverse of this method's
	    // parameters, and the shorter overloads pass null for what they lack.
	    impl.writeXmlDeclaration(version, encoding);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeStartElement(String localName)
	throws XMLStreamException {
	// With null URI and prefix, makeQName yields the bare local name.
	writeStartElement(null, localName, null);
    }

    public void writeStartElement(String namespaceURI,
				  String localName)
	throws XMLStreamException {
	// The prefix is looked up before the new element's scope opens, so only bindings already in
	// effect can supply it.
	String prefix = context.getPrefix(namespaceURI);
	writeStartElement(prefix, localName, namespaceURI);
    }

    public void writeStartElement(String prefix,
				  String localName,
				  String namespaceURI)
	throws XMLStreamException {
	// Closing a pending empty element first makes the new element its sibling rather than its
	// child.
	closeEmptyTag();
	String qName = XMLUtil.makeQName(namespaceURI, localName, prefix);
	context.openScope();
	elements.push(qName);
	try {
	    impl.writeStartTag(qName);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeEndElement() throws XMLStreamException {
	closeEmptyTag();
	// Popping with no open element throws EmptyStackException from Stack.
	String qName = elements.pop();
	context.closeScope();
	try {
	    impl.writeEndTag(qName);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeEndDocument() throws XMLStreamException {
	closeEmptyTag();
	while (!elements.isEmpty()) {
	    writeEndElement();
	}
    }

    public void writeEmptyElement(String localName)
	throws XMLStreamException {
	writeStartElement(localName);
	// The flag is set after the start tag, so writeEmptyElement("br") followed by
	// writeCharacters("x") writes br's start and end tags before x.
	emptyTagOpen = true;
    }

    public void writeEmptyElement(String namespaceURI,
				  String localName)
	throws XMLStreamException {
	writeStartElement(namespaceURI, localName);
	emptyTagOpen = true;
    }

    public void writeEmptyElement(String prefix,
				  String localName,
				  String namespaceURI)
	throws XMLStreamException {
	writeStartElement(prefix, localName, namespaceURI);
	emptyTagOpen = true;
    }

    private void closeEmptyTag() throws XMLStreamException {
	if (emptyTagOpen) {
	    emptyTagOpen = false;
	    writeEndElement();
	}
    }

    public void writeAttribute(String localName,
			       String value)
	throws XMLStreamException {
	// With no prefix and no URI the attribute name is the plain local name.
	writeAttribute(null, null, localName, value);
    }

    public void writeAttribute(String namespaceURI,
			       String localName,
			       String value)
	throws XMLStreamException {
	String prefix = context.getPrefix(namespaceURI);
	writeAttribute(prefix, namespaceURI, localName, value);
    }

    public void writeAttribute(String prefix,
			       String namespaceURI,
			       String localName,
			       String value)
	throws XMLStreamException {
	try {
	    // A prefix is used only when a non-empty URI is given, so prefix "p", URI null and name
	    // "id" give "id".
	    String qName = XMLUtil.makeQName(namespaceURI, localName, prefix);
	    impl.writeAttribute(qName, value);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeDefaultNamespace(String namespaceURI)
	throws XMLStreamException {
	writeNamespace("", namespaceURI);
    }

    public void writeNamespace(String prefix, String namespaceURI)
	throws XMLStreamException {
	// The binding is recorded in the current element's scope before the xmlns attribute is
	// written, and the empty prefix gives a plain xmlns attribute.
	context.addNamespace(prefix, namespaceURI);
	try {
	    String xmlns = XMLUtil.makeXMLNS(prefix);
	    impl.writeAttribute(xmlns, namespaceURI);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public NamespaceContext getNamespaceContext() {
	return context;
    }

    public void setNamespaceContext(NamespaceContext element)
	throws XMLStreamException {
	context.setRootContext(element);
    }

    public String getPrefix(String uri)
	throws XMLStreamException {
	return context.getPrefix(uri);
    }

    public void setPrefix(String prefix, String uri)
	throws XMLStreamException {
	// Binds the prefix in the current scope without writing any declaration.
	context.addNamespace(prefix, uri);
    }

    public void setDefaultNamespace(String uri)
	throws XMLStreamException {
	context.addNamespace("", uri);
    }

    public void writeCharacters(String text) throws XMLStreamException {
	closeEmptyTag();
	try {
	    impl.writeText(text);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeCharacters(char[] text, int start, int length)
	throws XMLStreamException {
	closeEmptyTag();
	try {
	    impl.writeText(text, start, length);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeCData(String data) throws XMLStreamException {
	closeEmptyTag();
	try {
	    impl.writeCDATA(data);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeEntityRef(String ref) throws XMLStreamException {
	closeEmptyTag();
	try {
	    // The reference name is written between '&' and ';' as given, so "amp" becomes "&amp;".
	    impl.write('&');
	    impl.write(ref);
	    impl.write(';');
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeProcessingInstruction(String target)
        throws XMLStreamException {
	writeProcessingInstruction(target, null);
    }

    public void writeProcessingInstruction(String target, String data)
	throws XMLStreamException {
	closeEmptyTag();
	try {
	    impl.writeProcessingInstruction(target, data);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeComment(String data) throws XMLStreamException {
	closeEmptyTag();
	try {
	    impl.writeComment(data);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }

    public void writeDTD(String dtd) throws XMLStreamException {
	try {
	    // The DTD text is written verbatim with no escaping.
	    impl.write(dtd);
	} catch (IOException ex) {
	    throw new XMLStreamException(ex);
	}
    }
}
