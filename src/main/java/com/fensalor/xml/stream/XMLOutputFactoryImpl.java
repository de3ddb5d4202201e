/*
 * Creates XML writers. Character and byte targets end in XMLStreamWriterImpl over an XmlWriter,
 * and byte streams are wrapped in an OutputStreamWriter for the given encoding, UTF-8 when none is
 * given. A Result is sent by its type to that path, to SAXStreamWriter or to DOMStreamWriter. Each
 * event writer is an XMLEventWriterImpl around the matching stream writer. No properties are
 * supported: setProperty ignores them, getProperty returns null and isPropertySupported returns
 * false.
 */
package com.fensalor.xml.stream;

import com.fensalor.xml.writer.XmlWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamResult;

public class XMLOutputFactoryImpl extends XMLOutputFactory {

  /**
   * Used when a byte stream is given without an encoding.
   */
  private static final String DEFAULT_CHARACTER_ENCODING = "UTF-8";

  public XMLOutputFactoryImpl() {
  
  }

  public XMLStreamWriter createXMLStreamWriter(Writer writer) 
    throws XMLStreamException {
    XmlWriter xmlWriter = new XmlWriter(writer,-1);
    return new XMLStreamWriterImpl(xmlWriter);
  }

  public XMLStreamWriter createXMLStreamWriter(OutputStream os) 
    throws XMLStreamException {
    return createXMLStreamWriter(os,DEFAULT_CHARACTER_ENCODING);
  }

  public XMLStreamWriter createXMLStreamWriter(OutputStream os,
    String encoding) throws XMLStreamException {
    try {
      return createXMLStreamWriter(new OutputStreamWriter(os,encoding));
    } catch (UnsupportedEncodingException ex) {
      // An unknown encoding name becomes an XMLStreamException whose message is that name, with
      // the original exception as its cause.
      throw new XMLStreamException(encoding,ex);
    }
  }

  public XMLStreamWriter createXMLStreamWriter(Result result) 
    throws XMLStreamException {
    // Any other Result type, such as StAXResult, is refused with UnsupportedOperationException.
    if (result instanceof StreamResult) {
      return createXMLStreamWriter((StreamResult)result);
    } else if (result instanceof SAXResult) {
      return new SAXStreamWriter((SAXResult)result);  
    } else if (result instanceof DOMResult){
      return new DOMStreamWriter((DOMResult)result);
    } else {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Targets are tried in order: the Writer, then the OutputStream, then the system id used as a
   * file name for a new FileOutputStream. A StreamResult with none of these fails. A file that
   * cannot be opened surfaces as an XMLStreamException wrapping the IOException.
   */
  private XMLStreamWriter createXMLStreamWriter(StreamResult sr) 
      throws XMLStreamException {
    if (sr.getWriter() != null) {
      return createXMLStreamWriter(sr.getWriter());
    } else if (sr.getOutputStream() != null) {
      return createXMLStreamWriter(sr.getOutputStream());
    } else if (sr.getSystemId() != null) {
      try {
        return createXMLStreamWriter(
          new FileOutputStream(sr.getSystemId()));
      } catch (IOException ex) {
        throw new XMLStreamException(ex);
      }
    }
    throw new XMLStreamException("cannot open output stream");
  }

  public XMLEventWriter createXMLEventWriter(Writer writer) 
    throws XMLStreamException {
    XMLStreamWriter xsw = createXMLStreamWriter(writer);
    return new XMLEventWriterImpl(xsw);
  }

  public XMLEventWriter createXMLEventWriter(OutputStream os) 
    throws XMLStreamException {
    XMLStreamWriter xsw = createXMLStreamWriter(os);
    return new XMLEventWriterImpl(xsw);
  }

  public XMLEventWriter createXMLEventWriter(OutputStream os,
    String encoding) throws XMLStreamException {
    XMLStreamWriter xsw = createXMLStreamWriter(os,encoding);
    return new XMLEventWriterImpl(xsw);
  }

  public XMLEventWriter createXMLEventWriter(Result result) 
    throws XMLStreamException {
    XMLStreamWriter xsw = createXMLStreamWriter(result);
    return new XMLEventWriterImpl(xsw);
  }

  public void setProperty(String name, Object value) 
    throws IllegalArgumentException {
    
  }

  public Object getProperty(String name) 
    throws IllegalArgumentException {
    return null;
  }

  public boolean isPropertySupported(String name) {
    return false;
  }

}
