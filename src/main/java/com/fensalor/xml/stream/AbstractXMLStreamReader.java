/*
 * Supplies the parts of XMLStreamReader that can be derived from a few calls a subclass provides:
 * getEventType, next, getText and the name and attribute accessors. Event tests, require,
 * getElementText, nextTag, QName building, text copying and toString all read the current event
 * through those calls, so a subclass only tracks its event and exposes its data. Document-level
 * details such as version, encoding and standalone have fixed defaults, and getLocation returns
 * null unless overridden.
 */
package com.fensalor.xml.stream;

import javax.xml.namespace.QName;
import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public abstract class AbstractXMLStreamReader implements XMLStreamReader {
    
    protected AbstractXMLStreamReader() {}

    public Object getProperty(String name) {
        return null;
    }

    /**
     * True on every event before END_DOCUMENT, so a loop calling next() while this holds sees
     * END_DOCUMENT as its last event.
     */
    public boolean hasNext() throws XMLStreamException {
        return getEventType() != END_DOCUMENT;
    }

    public boolean isStartElement() {
        return getEventType() == START_ELEMENT;
    }

    public boolean isEndElement() {
        return getEventType() == END_ELEMENT;
    }

    public boolean isCharacters() {
        return getEventType() == CHARACTERS ||
               getEventType() == CDATA;
    }

    /**
     * Only CHARACTERS events are checked; CDATA and SPACE give false. Character.isWhitespace
     * accepts more than the four XML whitespace characters, form feed for example, and empty text
     * gives true.
     */
    public boolean isWhiteSpace() {
        if (getEventType() == CHARACTERS) {
            String text = getText();
	    int length = text.length();
	    for (int i = 0; i < length; i++) {
	        if (!Character.isWhitespace(text.charAt(i)))
		    return false;
	    }
	    return true;
        } else {
            return false;
        }
    }

    /**
     * A null namespaceURI or localName matches anything; a non-null one calls the name accessors,
     * so the event must have a name.
     */
    public void require(int type, String namespaceURI, String localName)
        throws XMLStreamException
    {
        if (type == getEventType() &&
            (namespaceURI == null || namespaceURI.equals(getNamespaceURI())) &&
            (localName == null || localName.equals(getLocalName())))
        {
            return;
        } else {
            throw newException("Unexpected event state");
        }
    }

    /**
     * Appends text from character, CDATA and entity-reference events, ignoring comments and PIs,
     * and stops on END_ELEMENT, leaving the reader there. Example: <a>x<![CDATA[y]]></a> yields
     * "xy"; a nested start tag or the document end throws.
     */
    public String getElementText() throws XMLStreamException {
        if (getEventType() != START_ELEMENT) {
            throw newException("Expected start tag");
        }
        StringBuffer text = new StringBuffer();
        for (;;) {
            if (next() == END_DOCUMENT) {
                throw new XMLStreamException("Unexpected end of document");
            }
            if (isStartElement()) {
                throw new XMLStreamException("Unexpected start tag");
            }
            if (isCharacters() || getEventType() == ENTITY_REFERENCE) {
                text.append(getText());
            }
            if (isEndElement()) break;
        }
        return text.toString();
    }

    /**
     * Advances at least once and skips text that isWhiteSpace accepts, PIs and comments; anything
     * else but a tag, such as real text or END_DOCUMENT, throws.
     */
    public int nextTag() throws XMLStreamException {
        int type = next();
	while ((type == CHARACTERS && isWhiteSpace()) ||
		(type == CDATA && isWhiteSpace())
		|| type == PROCESSING_INSTRUCTION
		|| type == COMMENT) {
	    type = next();
	}
	if (type != START_ELEMENT && type != END_ELEMENT) {
	    throw newException("Expected start or end tag");
	}
	return type;
    }

    public boolean hasName() {
        return getEventType() == START_ELEMENT ||
               getEventType() == END_ELEMENT;
    }

    /**
     * checkNull is needed because QName rejects a null prefix; a missing namespace becomes the
     * empty string as well.
     */
    public QName getName() {
        return new QName(checkNull(getNamespaceURI()),
                         getLocalName(), checkNull(getPrefix()));
    }

    public QName getAttributeName(int index) {
        return new QName(checkNull(getAttributeNamespace(index)),
	    getAttributeLocalName(index),
	    checkNull(getAttributePrefix(index)));
    }

    /**
     * Replaces null by an empty string.
     */
    private static String checkNull(String s) {
        return s != null ? s : "";
    }

    /**
     * With the null location returned by default, the exception carries only the message.
     */
    private XMLStreamException newException(String message) {
        Location location = getLocation();
        return location != null ? new XMLStreamException(message, location)
                                : new XMLStreamException(message);
    }

    public boolean hasText() {
        return getEventType() == CHARACTERS ||
               getEventType() == COMMENT ||
               getEventType() == DTD ||
               getEventType() == ENTITY_REFERENCE ||
               getEventType() == CDATA;
    }

    // Copies at most length characters of the text, starting at sourceStart.
    public int getTextCharacters(int sourceStart, char[] target,
                        int targetStart, int length)
        throws XMLStreamException
    {
        // Example: text "hello", sourceStart 3, length 10: length is cut to 2, "lo" is copied at
        // targetStart and 2 is returned; sourceStart 5 copies nothing and returns 0.
        String text = getText();
        int textLength = text.length();
        if (sourceStart > textLength) {
            throw new ArrayIndexOutOfBoundsException(sourceStart);
        }
        if (sourceStart + length > textLength) {
            length = textLength - sourceStart;
        }
        text.getChars(sourceStart, sourceStart + length, target, targetStart);
        return length;
    }

    /**
     * A new array is built per call, which is why getTextStart reports 0 and getTextLength the
     * whole text.
     */
    public char[] getTextCharacters() {
        return getText().toCharArray();
    }

    public int getTextStart() {
        return 0;
    }

    public int getTextLength() {
        return getText().length();
    }

    // This method does nothing.
    public Location getLocation() {
        return null;
    }

    // This method does nothing.
    public String getVersion() {
        return null;
    }

    // This method does nothing.
    public boolean isStandalone() {
        return false;
    }

    // This method does nothing.
    public boolean standaloneSet() {
        return false;
    }

    // This method does nothing.
    public String getCharacterEncodingScheme() {
        return null;
    }

    // This method does nothing.
    public String getEncoding() {
        return null;
    }

    /**
     * Describes the current event.
     */
    public String toString() {
        // Event types not listed, such as DTD or ENTITY_REFERENCE, print as [UNKNOWN].
        switch (getEventType()) {
	    case START_ELEMENT:
	        return "[START_ELEMENT: " + getName() + "]";
	    case END_ELEMENT:
	        return "[END_ELEMENT: " + getName() + "]";
	    case PROCESSING_INSTRUCTION:
	        return "[PROCESSING_INSTRUCTION: " +
		        getPITarget() + " " + getPIData() + "]";
	    case CHARACTERS:
	        return "[CHARACTERS: " + getText() + "]";
	    case COMMENT:
	        return "[COMMENT: " + getText() + "]";
	    case SPACE:
	        return "[SPACE]";
	    case START_DOCUMENT:
	        return "[START_DOCUMENT]";
	    case END_DOCUMENT:
	        return "[END_DOCUMENT]";
	    case CDATA:
	        return "[CDATA: " + getText() + "]";
	    default:
	        return "[UNKNOWN]";
        }
    }
}
