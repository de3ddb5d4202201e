/*
 * Presents another event reader with only the events an EventFilter accepts. Filtering is lazy:
 * hasNext consumes and discards rejected events from the underlying reader until an accepted one
 * is at its head. The other read methods go through hasNext first, so peek and nextEvent only see
 * accepted events. The last event returned is kept so getElementText can check that it started an
 * element.
 */
package com.fensalor.xml.stream;

import javax.xml.stream.EventFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.XMLEvent;
import java.util.NoSuchElementException;

public class FilteredXMLEventReader implements XMLEventReader {
    private XMLEventReader reader;
    private EventFilter filter;
    private XMLEvent lastEvent;

    /**
     * Package-private, so instances are made only from within this package.
     */
    FilteredXMLEventReader(XMLEventReader reader, EventFilter filter) {
        this.reader = reader;
        this.filter = filter;
    }

    public boolean hasNext() {
        try {
            while (reader.hasNext()) {
                if (filter.accept(reader.peek()))
                    return true;
                reader.nextEvent();
            }
            return false;
        } catch (XMLStreamException e) {
            return false;
        }
    }

    /**
     * Returns null at the end instead of throwing; next turns that null into
     * NoSuchElementException.
     */
    public XMLEvent nextEvent() throws XMLStreamException {
        if (hasNext()) {
            lastEvent = reader.nextEvent();
            return lastEvent;
        } else {
            return null;
        }
    }

    public Object next() {
        try {
            XMLEvent event = nextEvent();
            if (event != null)
                return event;
        } catch (XMLStreamException e) {
            throw new IllegalStateException(e);
        }
        throw new NoSuchElementException("no more event available.");
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    public XMLEvent peek() throws XMLStreamException {
        if (hasNext()) {
            return reader.peek();
        } else {
            return null;
        }
    }

    public String getElementText() throws XMLStreamException {
        StringBuffer buf = new StringBuffer();
        XMLEvent e = lastEvent;
        // The check is made against the last event returned by nextEvent, so having only peeked a
        // start tag fails.
        if (e == null || !e.isStartElement()) {
            throw new XMLStreamException("expected start tag");
        }
        while (hasNext()) {
            e = peek();
            if (e.isStartElement()) {
                throw new XMLStreamException("unexpected start tag");
            }
            // Every character event, whitespace and CDATA included, is appended. Other events such
            // as comments are stepped over. Example: after reading the start of <a>x<!--c-->y</a>,
            // the result is "xy" if the filter accepts all.
            if (e.isCharacters()) {
                Characters c = (Characters)e;
                buf.append(c.getData());
            }
            // The end tag is only peeked, so it stays unread and the next nextEvent yields it.
            if (e.isEndElement()) {
                return buf.toString();
            }
            nextEvent();
        }
        throw new XMLStreamException("Unexpected end of document");
    }

    public XMLEvent nextTag() throws XMLStreamException {
        while (hasNext()) {
            XMLEvent e = nextEvent();
            // Whitespace text, comments and processing instructions are stepped over. The first
            // start or end tag is returned already consumed.
            if (e.isCharacters()) {
                Characters c = (Characters)e;
                if (!c.isWhiteSpace()) {
                    throw new XMLStreamException("Unexpected text");
                }
            }
            if (e.isStartElement() || e.isEndElement()) {
                return e;
            }
        }
        throw new XMLStreamException("unexpected end of document");
    }

    public Object getProperty(String name) throws IllegalArgumentException {
        return reader.getProperty(name);
    }

    public void close() throws XMLStreamException {
        reader.close();
    }
}
