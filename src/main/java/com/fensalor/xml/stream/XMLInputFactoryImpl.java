/*
 * Keeps reader settings (namespace awareness, validation, coalescing, resolver, reporter, event
 * allocator) and creates stream and event readers from them. Every stream reader form except a
 * DOMSource ends in openStreamReader, which wraps the input in a SAX InputSource and copies the
 * current settings into a new XMLStreamReaderImpl before opening it. Later setting changes
 * therefore do not reach readers already created. Event reader forms build a stream reader the
 * same way and wrap it in XMLEventReaderImpl with the allocator. The property methods map the
 * standard XMLInputFactory names onto the same fields the setters use.
 */
package com.fensalor.xml.stream;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.EventFilter;
import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLReporter;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.XMLEventAllocator;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLInputFactoryImpl extends XMLInputFactory {

  private boolean namespaceAware = true; // true if the stream reader should be namespace aware
  private boolean validating = false; // true if the stream reader should be validating
  private boolean coalescing = false; // true if the stream reader should be coalescing cdata 
  private XMLResolver resolver; // XMLResolver
  private XMLReporter reporter; // XMLReporter
  /**
   * May stay null; XMLEventReaderImpl then falls back to its default allocator.
   */
  private XMLEventAllocator allocator; // XMLEventAllocator

  public XMLInputFactoryImpl() {
  
  }

  public XMLStreamReader createXMLStreamReader(Reader reader) 
    throws XMLStreamException {
    return openStreamReader(new InputSource(reader));
  }

  public XMLStreamReader createXMLStreamReader(Source source) 
    throws XMLStreamException {
    // A DOM node is read directly by DOMStreamReader, which gets none of this factory's settings;
    // any other Source is converted to an InputSource.
    if (source instanceof DOMSource) {
      Node node = ((DOMSource)source).getNode();
      return new DOMStreamReader(node);
    }
    return openStreamReader(SAXSource.sourceToInputSource(source));
  }

  public XMLStreamReader createXMLStreamReader(InputStream is) 
    throws XMLStreamException {
    return openStreamReader(new InputSource(is));
  }

  public XMLStreamReader createXMLStreamReader(InputStream is,
    String encoding) throws XMLStreamException {
    InputSource inputSource = new InputSource(is);
    // The encoding is recorded on the InputSource as its declared encoding.
    inputSource.setEncoding(encoding);
    return openStreamReader(inputSource);
  }

  public XMLStreamReader createXMLStreamReader(
    String systemId, InputStream is) throws XMLStreamException {
    InputSource inputSource = new InputSource(is);
    // The system id is recorded on the InputSource alongside the stream.
    inputSource.setSystemId(systemId);
    return openStreamReader(inputSource);
  }

  public XMLStreamReader createXMLStreamReader(
    String systemId, Reader reader) throws XMLStreamException {
    InputSource inputSource = new InputSource(reader);
    inputSource.setSystemId(systemId);
    return openStreamReader(inputSource);
  }

  public XMLEventReader createXMLEventReader(Reader reader)
    throws XMLStreamException {
    return createXMLEventReader(createXMLStreamReader(reader));
  }

  public XMLEventReader createXMLEventReader(
    String systemId, Reader reader) throws XMLStreamException {
    return createXMLEventReader(createXMLStreamReader(systemId,reader));
  }

  public XMLEventReader createXMLEventReader(XMLStreamReader reader)
    throws XMLStreamException {
    // The allocator, possibly null, is passed on. The event reader allocates its first event in
    // its constructor, so errors allocating that event are thrown from this call.
    return new XMLEventReaderImpl(reader,allocator);
  }

  public XMLEventReader createXMLEventReader(Source source) 
    throws XMLStreamException {
    return createXMLEventReader(createXMLStreamReader(source));
  }

  public XMLEventReader createXMLEventReader(InputStream is) 
    throws XMLStreamException {
    return createXMLEventReader(createXMLStreamReader(is));
  }

  public XMLEventReader createXMLEventReader(
    InputStream is, String encoding) throws XMLStreamException {
    return createXMLEventReader(createXMLStreamReader(is,encoding));
  }

  public XMLEventReader createXMLEventReader(
    String systemId, InputStream is) throws XMLStreamException {
    return createXMLEventReader(createXMLStreamReader(systemId,is));
  }

  public XMLStreamReader createFilteredReader(XMLStreamReader reader,
    StreamFilter filter) throws XMLStreamException {
    // The given reader is wrapped as is, without this factory's settings.
    return new FilteredXMLStreamReader(reader,filter);
  }

  public XMLEventReader createFilteredReader(XMLEventReader reader,
    EventFilter filter) throws XMLStreamException {
    return new FilteredXMLEventReader(reader,filter);
  }

  private XMLStreamReader openStreamReader(InputSource inputSource)
    throws XMLStreamException {

    // A new reader on each call, so no parsing state is shared between readers.
    XMLStreamReaderImpl streamReader = new XMLStreamReaderImpl();

    streamReader.setNamespaceAware(namespaceAware);
    streamReader.setValidating(validating);
    streamReader.setCoalescing(coalescing);
    streamReader.setXMLResolver(resolver);
    streamReader.setXMLReporter(reporter);
    // All settings are set before open is called on the input.
    streamReader.open(inputSource);

    return streamReader;
  }

  public XMLResolver getXMLResolver() {
    return resolver;
  }

  public void setXMLResolver(XMLResolver resolver) {
    this.resolver = resolver;
  }

  public XMLReporter getXMLReporter() {
    return this.reporter;
  }

  public void setXMLReporter(XMLReporter reporter) {
    this.reporter = reporter;
  }

  public XMLEventAllocator getEventAllocator() {
    return allocator;
  }

  public void setEventAllocator(XMLEventAllocator allocator) {
    this.allocator = allocator;
  }

  public void setProperty(String name, Object value) 
    throws IllegalArgumentException {

    // A null name throws NullPointerException. The three flags need a Boolean: any other value
    // throws ClassCastException, and null throws NullPointerException while unboxing. The object
    // properties are cast the same way, and null is allowed for them.
    if (name.equals(IS_NAMESPACE_AWARE)) {
      namespaceAware = ((Boolean)value).booleanValue();
    } else if (name.equals(IS_VALIDATING)) {
      validating = ((Boolean)value).booleanValue();
    } else if (name.equals(IS_COALESCING)) {
      coalescing = ((Boolean)value).booleanValue();
    } else if (name.equals(RESOLVER)) {
      setXMLResolver((XMLResolver)value);
    } else if (name.equals(REPORTER)) {
      setXMLReporter((XMLReporter)value);
    } else if (name.equals(ALLOCATOR)) {
      setEventAllocator((XMLEventAllocator)value);
    } else if (name.equals(SUPPORT_DTD) || name.equals(IS_SUPPORTING_EXTERNAL_ENTITIES)) {
      // Taken without effect (the JAX-WS runtime sets both to false); the readers do not act on them.
    } else {
      // Apart from the two above, this accepts the same six names as getProperty and
      // isPropertySupported, so keep the three methods in step.
      throw new IllegalArgumentException("The property is not supported");
    }
  }

  public Object getProperty(String name) 
    throws IllegalArgumentException {

    // The three flags are returned boxed as Boolean.
    if (name.equals(IS_NAMESPACE_AWARE)) {
      return namespaceAware;
    } else if (name.equals(IS_VALIDATING)) {
      return validating;
    } else if (name.equals(IS_COALESCING)) {
      return coalescing;
    } else if (name.equals(RESOLVER)) {
      return getXMLResolver();
    } else if (name.equals(REPORTER)) {
      return getXMLReporter();
    } else if (name.equals(ALLOCATOR)) {
      return getEventAllocator();
    }

    throw new IllegalArgumentException("The property is not supported");
  }

  /**
   * SUPPORT_DTD and IS_SUPPORTING_EXTERNAL_ENTITIES report false here, though setProperty accepts
   * them.
   */
  public boolean isPropertySupported(String name) {
    return name.equals(IS_NAMESPACE_AWARE) ||
      name.equals(IS_VALIDATING) ||
      name.equals(IS_COALESCING) ||
      name.equals(RESOLVER) ||
      name.equals(REPORTER) ||
      name.equals(ALLOCATOR);
  }

}
