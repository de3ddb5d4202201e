/*
 * Builds StAX events from an XMLStreamReader by keeping one event of look-ahead in nextEvent. The
 * constructor allocates an event from the reader's current state. Each nextEvent call hands that
 * event out, advances the reader and allocates the next, until the END_DOCUMENT event is handed
 * out and nothing is left. The event last handed out is kept for getElementText.
 */
package com.fensalor.xml.stream;

import com.fensalor.xml.stream.event.XMLEventAllocatorImpl;

import javax.xml.stream.Location;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.XMLEventAllocator;
import java.util.NoSuchElementException;

public class XMLEventReaderImpl implements XMLEventReader {
  
  private XMLStreamReader reader;
  private XMLEventAllocator allocator;
  private XMLEvent nextEvent;
  private XMLEvent lastEvent;

  XMLEventReaderImpl(XMLStreamReader reader,XMLEventAllocator allocator)
    throws XMLStreamException{
    this.reader = reader;
    // A given allocator is replaced by its newInstance, so this reader works on its own allocator
    // object.
    if (allocator == null) this.allocator = new XMLEventAllocatorImpl();
    else this.allocator = allocator.newInstance();
    nextEvent = allocateEvent();
  }

  public XMLEvent nextEvent() throws XMLStreamException {
    XMLEvent nextEvent = this.nextEvent;
    // Once the END_DOCUMENT event is returned, the look-ahead is cleared instead of advancing the
    // reader, so hasNext turns false.
    if (nextEvent == null) 
      throw new XMLStreamException("no more event available.");
    else if (nextEvent.isEndDocument()) this.nextEvent = null;
    else {
      // If reader.next throws, this.nextEvent keeps the old event and hasNext stays true.
      reader.next();
      this.nextEvent = allocateEvent();
    }
    lastEvent = nextEvent;
    return nextEvent;
  }

  public boolean hasNext() {
    return nextEvent != null;
  }

  public XMLEvent peek() throws XMLStreamException {
    return nextEvent;  
  }

  /**
   * Must follow a nextEvent that returned a start tag. Text comes from the peeked events, other
   * events are skipped, and the loop stops while the end tag is still peeked, so the end tag is
   * not consumed. Example: after <a>, for x<!--c-->y</a> it appends x, skips the comment, appends
   * y and returns "xy".
   */
  public String getElementText() throws XMLStreamException {
    XMLEvent event = lastEvent;
    if (event == null || !event.isStartElement()) {
      throw newException("Expected start tag",event);
    }
    StringBuffer buffer = new StringBuffer();
    while (hasNext()) {
      XMLEvent peeked = peek();
      if (peeked.isStartElement()) {
        throw newException("Unexpected start tag",peeked);
      } else if (peeked.isCharacters()) {
        buffer.append(((Characters)peeked).getData());
      } 
      if (peeked.isEndElement()) {
        return buffer.toString();
      } else nextEvent();
    }
    throw new XMLStreamException("Unexpected end of document");
  }

  /**
   * Skips whitespace text and events that are neither text nor tags, such as comments, and returns
   * the first start or end tag.
   */
  public XMLEvent nextTag() throws XMLStreamException {
    while (hasNext()) {
      XMLEvent event = nextEvent();
      if (event.isCharacters() && !((Characters)event).isWhiteSpace()) {
        throw new XMLStreamException("Unexpected text");
      } else if (event.isStartElement() || event.isEndElement()) {
        return event;
      }
    }
    throw new XMLStreamException("Unexpected end of document");
  }

  /**
   * Iterator form: a stream error is rethrown as an unchecked exception, and a call past the end
   * of the document throws NoSuchElementException.
   */
  public Object next() {
    try {
      return nextEvent();
    } catch (XMLStreamException ex) {
      // hasNext is true here only when advancing the underlying reader failed; a call after the
      // end falls through to NoSuchElementException.
      if (hasNext()) throw new IllegalStateException(ex);
    }
    throw new NoSuchElementException("no more event available.");
  }

  /**
   * This function is not supported.
   */
  public void remove() {
    throw new UnsupportedOperationException();
  }

  public Object getProperty(String name) throws IllegalArgumentException {
    // Returns this reader's own allocator instance; any other name goes to the stream reader.
    if (name.equals(XMLInputFactory.ALLOCATOR))
      return allocator;
    return reader.getProperty(name);
  }

  public void close() throws XMLStreamException {
    reader.close();
  }

  private XMLEvent allocateEvent()throws XMLStreamException{
    return allocator.allocate(reader);
  }

  private static XMLStreamException newException(String message, XMLEvent event) {
    Location location = event != null ? event.getLocation() : null;
    return location != null ? new XMLStreamException(message,location)
                            : new XMLStreamException(message);
  }

}
