/*
 * Adapts a pull-style StreamParser to the StAX XMLStreamReader and NamespaceContext interfaces.
 * Package-private setters configure the parser, then open() starts it and moves to the first
 * event. Each next() call stores the event type in state, captures attributes on start tags, and
 * captures namespaces on start and end tags. Accessors check state before reading these or
 * querying the parser, and throw IllegalStateException when the current event does not carry the
 * data. Parser SAX and I/O exceptions are wrapped in XMLStreamException, and parse errors carry
 * their position as a Location.
 */
package com.fensalor.xml.stream;

import com.fensalor.xml.parser.AttributesImpl;
import com.fensalor.xml.parser.Namespaces;
import com.fensalor.xml.parser.StreamParser;
import com.fensalor.xml.reader.Doctype;

import java.io.IOException;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.Location;
import javax.xml.stream.XMLReporter;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLStreamReaderImpl extends AbstractXMLStreamReader
                                 implements NamespaceContext {
    private StreamParser parser;
    private boolean namespaceAware;
    /**
     * Event type last returned by parser.next(); hasNext and all the ensure checks read it.
     */
    private int state;
    /**
     * Captured only on START_ELEMENT, so after later events it still holds the last start tag's
     * attributes; ensureAttributes keeps them from being read then.
     */
    private Attributes attributes;
    /**
     * Refreshed on both start and end tags, matching what ensureNamespace allows.
     */
    private Namespaces namespaces;

    XMLStreamReaderImpl() {
	parser = new StreamParser();
    }

    void setNamespaceAware(boolean enabled) {
	// Prefix reporting is switched off whatever the flag is, and namespaceAware mirrors the flag
	// so the name accessors need not ask the parser.
	parser.setNamespaceAware(enabled);
	parser.setNamespacePrefixes(false);
	namespaceAware = enabled;
    }

    void setValidating(boolean validating) {
	parser.setValidating(validating);
    }

    void setCoalescing(boolean coalescing) {
	parser.setCoalescing(coalescing);
    }

    void setXMLResolver(XMLResolver resolver) {
	// A null resolver leaves whatever entity resolver the parser already has.
	if (resolver != null) {
	    parser.setEntityResolver(new EntityResolverXMLResolverAdapter(resolver));
	}
    }

    void setXMLReporter(XMLReporter reporter) {
	// A null reporter leaves the parser's current error handler in place.
	if (reporter != null) {
	    parser.setErrorHandler(new ErrorHandlerXMLReporterAdapter(reporter));
	}
    }

    void open(InputSource input) throws XMLStreamException {
	try {
	    parser.open(input);
	} catch (SAXParseException e) {
	    Location location;
	    location = new LocationImpl(e.getPublicId(), e.getSystemId(),
					e.getLineNumber(), e.getColumnNumber());
	    throw new XMLStreamException(e.getMessage(), location, e);
	} catch (SAXException e) {
	    throw new XMLStreamException(e);
	} catch (IOException e) {
	    throw new XMLStreamException(e);
	}
	// Advancing here positions the reader on the first event before the caller sees it, so
	// getEventType is meaningful straight after opening.
	next();
    }

    public void close() throws XMLStreamException {
	try {
	    parser.close();
	} catch (IOException e) {
	    throw new XMLStreamException(e);
	}
    }

    /**
     * Only these three property names are answered and any other gives null; a null name throws
     * NullPointerException from equals.
     */
    public Object getProperty(String name) {
	if (name.equals("javax.xml.stream.isNamespaceAware")) {
	    return parser.isNamespaceAware();
	}
	if (name.equals("javax.xml.stream.isValidating")) {
	    return parser.isValidating();
	}
	if (name.equals("javax.xml.stream.isCoalescing")) {
	    return parser.isCoalescing();
	}
	return null;
    }

    public int next() throws XMLStreamException {
	try {
	    state = parser.next();
	} catch (SAXParseException e) {
	    Location location;
	    location = new LocationImpl(e.getPublicId(), e.getSystemId(),
					e.getLineNumber(), e.getColumnNumber());
	    throw new XMLStreamException(e.getMessage(), location, e);
	} catch (SAXException e) {
	    throw new XMLStreamException(e);
	} catch (IOException e) {
	    throw new XMLStreamException(e);
	}
	// Other event types leave attributes and namespaces as they were.
	if (state == START_ELEMENT) {
	    attributes = parser.getAttributes();
	    namespaces = parser.getNamespaces();
	} else if (state == END_ELEMENT) {
	    namespaces = parser.getNamespaces();
	}
	return state;
    }

    public int getEventType() {
	return state;
    }

    public boolean hasNext() {
	// Becomes false once the parser has reported END_DOCUMENT.
	return state != END_DOCUMENT;
    }

    public String getNamespaceURI() {
	// Without namespace awareness no URI is ever reported.
	if (namespaceAware && hasName()) {
	    return parser.getURI();
	}
	return null;
    }

    public String getLocalName() {
	if (!hasName()) {
	    throw new IllegalStateException("Expected start or end tag");
	}
	// In non-aware mode the whole qualified name is returned, so "a:b" comes back as "a:b".
	if (namespaceAware) {
	    return parser.getLocalName();
	} else {
	    return parser.getQName();
	}
    }

    public String getPrefix() {
	if (namespaceAware && hasName()) {
	    // The prefix is cut from the qualified name, so "xs:element" gives "xs" and an unprefixed
	    // name gives "".
	    return XMLUtil.prefixOf(parser.getQName());
	}
	return null;
    }

    private void ensureAttributes() {
	if (state != START_ELEMENT) {
	    throw new IllegalStateException("Expected start tag");
	}
    }

    public int getAttributeCount() {
	ensureAttributes();
	return attributes.getLength();
    }

    /**
     * A null URI matches the first attribute with this local name.
     */
    public String getAttributeValue(String uri, String localName) {
	ensureAttributes();
	if (localName == null) {
	    throw new IllegalArgumentException("the attribute name cannot " +
					       "be null");
	}
	// A null URI triggers a scan in attribute order, comparing local names (qualified names in
	// non-aware mode), so with a:id and b:id the value of a:id is returned.
	if (uri == null) {
	    for (int i = 0; i < attributes.getLength(); i++) {
		if (localName.equals(getAttributeLocalName(i))) {
		    return attributes.getValue(i);
		}
	    }
	    return null;
	}
	return attributes.getValue(uri, localName);
    }

    public String getAttributeNamespace(int index) {
	ensureAttributes();
	String uri = attributes.getURI(index);
	// An empty URI, meaning no namespace, is reported as null.
	if (uri != null && uri.length() == 0) {
	    uri = null;
	}
	return uri;
    }

    public String getAttributeLocalName(int index) {
	ensureAttributes();
	if (namespaceAware) {
	    return attributes.getLocalName(index);
	} else {
	    return attributes.getQName(index);
	}
    }

    public String getAttributePrefix(int index) {
	ensureAttributes();
	if (namespaceAware) {
	    String qName = attributes.getQName(index);
	    return XMLUtil.prefixOf(qName);
	}
	// In non-aware mode every attribute has the empty prefix.
	return "";
    }

    public String getAttributeType(int index) {
	ensureAttributes();
	return attributes.getType(index);
    }

    public String getAttributeValue(int index) {
	ensureAttributes();
	return attributes.getValue(index);
    }

    public boolean isAttributeSpecified(int index) {
	ensureAttributes();
	// The cast reaches getSpecifiedValue on the parser's attribute list, and an attribute counts
	// as specified when that value is non-null.
	AttributesImpl atts = (AttributesImpl) attributes;
	return atts.getSpecifiedValue(index) != null;
    }

    private void ensureNamespace() {
	if (state != START_ELEMENT && state != END_ELEMENT) {
	    throw new IllegalStateException("expected start or end element");
	}
    }

    public int getNamespaceCount() {
	ensureNamespace();
	return namespaces.getLength();
    }

    public String getNamespaceURI(int index) {
	ensureNamespace();
	return namespaces.getNamespaceURI(index);
    }

    public String getNamespacePrefix(int index) {
	ensureNamespace();
	String prefix = namespaces.getPrefix(index);
	// The empty prefix of a default namespace declaration is reported as null.
	if (prefix != null && prefix.length() == 0) {
	    prefix = null;
	}
	return prefix;
    }

    /**
     * Unlike the indexed namespace accessors, this and the next two ask the parser's current scope
     * and need no particular event.
     */
    public String getNamespaceURI(String prefix) {
	if (prefix == null) {
	    throw new IllegalArgumentException("the prefix cannot be null");
	}
	return parser.getNamespaceURI(prefix);
    }

    public String getPrefix(String uri) {
	// An empty URI is rejected the same way as null.
	if (uri == null || uri.length() == 0) {
	    throw new IllegalArgumentException("the URI cannot be null");
	}
	return parser.getPrefix(uri);
    }

    public Iterator getPrefixes(String uri) {
	if (uri == null || uri.length() == 0) {
	    throw new IllegalArgumentException("the URI cannot be null");
	}
	return parser.getPrefixes(uri);
    }

    public NamespaceContext getNamespaceContext() {
	// The reader itself is returned, so lookups follow the parser as it advances rather than a
	// fixed snapshot.
	return this;
    }

    public String getText() {
	if (hasText()) {
	    String text = parser.getValue();
	    // A null value from the parser becomes "", so callers always get a string for text events.
	    if (text == null) {
		text = "";
	    }
	    return text;
	} else {
	    throw new IllegalStateException();
	}
    }

    public int getTextCharacters(int sourceStart,
				 char[] target, int targetStart,
				 int length) throws XMLStreamException {
	// Text, CDATA and comment characters are copied straight from the parser, covering sourceStart
	// up to sourceStart + length, and the count comes back; other events fall back to the
	// superclass.
	if (state == CHARACTERS || state == CDATA || state == COMMENT) {
	    return parser.getChars(sourceStart, sourceStart + length,
				    target, targetStart);
	} else {
	    return super.getTextCharacters(
		    sourceStart, target, targetStart, length);
	}
    }

    public String getPITarget() {
	if (state != PROCESSING_INSTRUCTION) {
	    throw new IllegalStateException();
	}
	return parser.getPITarget();
    }

    public String getPIData() {
	if (state != PROCESSING_INSTRUCTION) {
	    throw new IllegalStateException();
	}
	return parser.getPIData();
    }

    public Location getLocation() {
	// A new Location is built on each call from the locator's current position.
	Locator locator = parser.getDocumentLocator();
	return new LocationImpl(locator.getPublicId(), locator.getSystemId(),
				locator.getLineNumber(),
				locator.getColumnNumber());
    }

    public String getVersion() {
	return parser.getVersion();
    }

    public boolean isStandalone() {
	return parser.isStandalone();
    }

    public boolean standaloneSet() {
	return parser.standaloneSet();
    }

    /**
     * Both this and getEncoding return the same parser encoding.
     */
    public String getCharacterEncodingScheme() {
	return parser.getEncoding();
    }

    public String getEncoding() {
	return parser.getEncoding();
    }

    public Doctype getDoctype() {
        return parser.getDoctype();
    }
}
