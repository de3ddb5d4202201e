package com.fensalor.xml.stream;

import javax.xml.stream.Location;
import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

/**
 * A stream reader that passes on only the events its filter accepts. The
 * event the reader is at when wrapped is skipped too when not accepted.
 */
public class FilteredXMLStreamReader extends StreamReaderDelegate {
    private StreamFilter filter;

    public FilteredXMLStreamReader(XMLStreamReader reader, StreamFilter filter)
	throws XMLStreamException {
	super(reader);
	this.filter = filter;
	if (!filter.accept(reader) && reader.hasNext()) {
	    next();
	}
    }

    /**
     * Moves to the next accepted event; the end of the document ends the
     * search whether it is accepted or not.
     */
    public int next() throws XMLStreamException {
	XMLStreamReader reader = getParent();
	int event = reader.next();
	while (!filter.accept(reader) && reader.hasNext()) {
	    event = reader.next();
	}
	return event;
    }

    public int nextTag() throws XMLStreamException {
	int event = next();
	while ((event == XMLStreamConstants.CHARACTERS && isWhiteSpace())
	       || (event == XMLStreamConstants.CDATA && isWhiteSpace())
	       || event == XMLStreamConstants.SPACE
	       || event == XMLStreamConstants.PROCESSING_INSTRUCTION
	       || event == XMLStreamConstants.COMMENT) {
	    event = next();
	}
	if (event != XMLStreamConstants.START_ELEMENT && event != XMLStreamConstants.END_ELEMENT) {
	    Location location = getLocation();
	    throw location != null ? new XMLStreamException("expected start or end tag", location)
				   : new XMLStreamException("expected start or end tag");
	}
	return event;
    }
}
