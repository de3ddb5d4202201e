/*
 * Turns StAX writer calls into SAX events for the ContentHandler of a SAXResult, and for its
 * LexicalHandler when it has one. A started element is held pending in currentElement, where
 * attributes and namespace declarations can still be added. The next call that writes content, a
 * child or an end flushes it through closeCurrentElement, which emits startElement and pushes it
 * on the stack. writeEndElement pops that stack to emit the matching endElement, and
 * writeEndDocument drains it. The namespace context gets one scope per element, opened when the
 * element starts and closed when it ends.
 */
package com.fensalor.xml.stream;

import com.fensalor.xml.parser.AttributesImpl;

import java.util.Stack;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.sax.SAXResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class SAXStreamWriter implements XMLStreamWriter {

  /**
   * Holds what startElement needs for one element; its attributes keep growing until the element
   * is flushed.
   */
  private static class ElementState {
    String namespaceURI;
    String localName;
    String qName;
    AttributesImpl attributes;
  }

  private ContentHandler handler;
  private LexicalHandler lexicalHandler;
  private NamespaceContextImpl context;
  /**
   * Elements already sent through startElement and still awaiting endElement, innermost on top.
   */
  private Stack<ElementState> stack = new Stack<ElementState>();
  /**
   * Element started but not yet sent to the handler; null before any element and once it is
   * flushed.
   */
  private ElementState currentElement;
  /**
   * Set by writeEmptyElement so that the next flush also ends the element straight away.
   */
  private boolean emptyElementOpen;

  public SAXStreamWriter(SAXResult result) {
    handler = result.getHandler();
    // May be null; comments are then dropped and CDATA is sent as plain characters.
    lexicalHandler = result.getLexicalHandler();
    context = new NamespaceContextImpl();
  }

  public void close() {
  }
  
  public void flush() {
    // do nothing
  }

  public void writeStartDocument() throws XMLStreamException {
    writeStartDocument(null,null);
  }
  
  public void writeStartDocument(String version) throws XMLStreamException {
    writeStartDocument(null,version);
  }

  /**
   * Encoding and version are not forwarded, since SAX startDocument takes no arguments.
   */
  public void writeStartDocument(String encoding,
    String version) throws XMLStreamException {
    try {
      handler.startDocument();
    } catch (SAXException sex) {
      throw new XMLStreamException(sex);
    }
  }

  public void writeEndDocument() throws XMLStreamException {
    // Flushes a pending element first, so an element started but never ended still gets its start
    // and end events before endDocument.
    closeCurrentElement();
    while (!stack.isEmpty()) {
      writeEndElement();
    }
    try {
      handler.endDocument();
    } catch (SAXException sex) {
      throw new XMLStreamException(sex);
    }
  }

  public void writeStartElement(String localName) throws XMLStreamException {
    if (localName == null) {
      throw new XMLStreamException("Local name cannot be null");
    }
    // Writes the element with an empty prefix and an empty namespace URI.
    writeStartElement("", localName, "");
  }

  public void writeStartElement(String namespaceURI,
    String localName) throws XMLStreamException {
    // The URI must have been bound earlier through setPrefix or setDefaultNamespace; when
    // getPrefix returns null the call fails instead of writing an unprefixed name.
    String prefix = context.getPrefix(namespaceURI);
    if (prefix == null) {
      throw new XMLStreamException("The namespace URI is not bound to any prefix");
    }
    writeStartElement(prefix, localName, namespaceURI);
  }

  public void writeStartElement(String prefix,
    String localName, String namespaceURI) throws XMLStreamException {
    if (prefix == null) {
      throw new XMLStreamException("Prefix cannot be null");
    }

    if (localName == null) {
      throw new XMLStreamException("Local name cannot be null");
    }

    if (namespaceURI == null) {
      throw new XMLStreamException("Namespace URI cannot be null");
    }

    // Flushes any element already pending, so the new one becomes its child, or its sibling when
    // that one was written as empty.
    closeCurrentElement();

    currentElement = new ElementState();
    currentElement.namespaceURI = namespaceURI;
    currentElement.localName = localName;
    currentElement.qName = XMLUtil.makeQName(namespaceURI,localName,prefix);
    currentElement.attributes = new AttributesImpl();
    // Opened while the element is still pending, so setPrefix calls made before its first content
    // fall inside the scope that writeEndElement closes.
    context.openScope();
  }

  /**
   * Emits the pending element, if any. Example: writeEmptyElement("br") then writeCharacters("x").
   * The flag is cleared first, then writeEndElement re-enters here, sends startElement for br,
   * pushes it and at once pops it for endElement. Back here currentElement is already null, so
   * nothing is sent twice.
   */
  private void closeCurrentElement() throws XMLStreamException {
    if (emptyElementOpen) {
      // Cleared before the nested writeEndElement, which calls back into this method; left set,
      // that call would recurse here without end.
      emptyElementOpen = false;
      writeEndElement();
    }
    if (currentElement != null) {
      try {
        handler.startElement(currentElement.namespaceURI,
          currentElement.localName,currentElement.qName,
          currentElement.attributes);
        // Pushed only after the handler accepted startElement; if the handler throws, the element
        // stays pending.
        stack.push(currentElement);
        currentElement = null;
      } catch (SAXException sex) {
        throw new XMLStreamException(sex);
      }
    }
  }

  /**
   * Flushing first lets a start followed directly by an end produce both events. With nothing
   * open, Stack.pop throws EmptyStackException.
   */
  public void writeEndElement() throws XMLStreamException {
    closeCurrentElement();
    context.closeScope();
    try {
      ElementState state = stack.pop();
      handler.endElement(state.namespaceURI,state.localName,state.qName);
    } catch (SAXException sex) {
      throw new XMLStreamException(sex);
    }
  }

  /**
   * Starts the element like writeStartElement and marks it to be ended by the next flushing call,
   * so attributes can still be added in between.
   */
  public void writeEmptyElement(String localName) throws XMLStreamException {
    writeStartElement(localName);
    emptyElementOpen = true;
  }

  public void writeEmptyElement(String namespaceURI,
    String localName) throws XMLStreamException {
    writeStartElement(namespaceURI,localName);
    emptyElementOpen = true;
  }

  public void writeEmptyElement(String prefix,
    String localName, String namespaceURI) throws XMLStreamException {
    writeStartElement(prefix,localName,namespaceURI);
    emptyElementOpen = true;
  }

  public NamespaceContext getNamespaceContext() {
    return context;
  }

  /**
   * Hands the given context to setRootContext; the writer keeps and returns its own context
   * object.
   */
  public void setNamespaceContext(NamespaceContext namespaceContext) {
    this.context.setRootContext(namespaceContext);
  }

  public String getPrefix(String uri) {
    return context.getPrefix(uri);
  }

  public void setDefaultNamespace(String uri) {
    context.addNamespace("",uri);
  }

  public void setPrefix(String prefix,String uri) {
    if (prefix == null) {
      throw new IllegalArgumentException("Prefix cannot be null");
    }

    // An empty URI is refused here, while setDefaultNamespace accepts any value.
    if (uri == null || uri.length() == 0) {
      throw new IllegalArgumentException("The namespace URI cannot be null");
    }

    context.addNamespace(prefix,uri);
  }

  public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
    writeNamespace("",namespaceURI);
  }

  /**
   * Only the xmlns attribute is added; the prefix is not bound in the namespace context, so
   * setPrefix is still needed for lookups by writeStartElement(namespaceURI, localName) and
   * writeAttribute(namespaceURI, ...).
   */
  public void writeNamespace(String prefix,String namespaceURI) throws XMLStreamException {
    if (prefix == null) {
      throw new XMLStreamException("Prefix cannot be null");
    }

    if (namespaceURI == null) {
      throw new XMLStreamException("NamespaceURI cannot be null");
    }

    // Works only while an element is pending, since the declaration travels as an attribute of its
    // startElement.
    if (currentElement == null) {
      throw new XMLStreamException("The current node does not allow namespaces");
    }

    String xmlnsName = XMLUtil.makeXMLNS(prefix);
    currentElement.attributes.addAttribute("http://www.w3.org/2000/xmlns/",
      prefix,xmlnsName,"CDATA",namespaceURI);
  }

  public void writeAttribute(String localName, String value) throws XMLStreamException {
    writeAttribute("","",localName,value);
  }

  public void writeAttribute(String namespaceURI,
    String localName, String value) throws XMLStreamException {
    // The prefix is looked up for the URI; when none is bound, the four-argument form fails with
    // "Prefix cannot be null".
    writeAttribute(context.getPrefix(namespaceURI),namespaceURI,localName,value);
  }

  public void writeAttribute(String prefix, String namespaceURI,
    String localName, String value) throws XMLStreamException {
    if (prefix == null) {
      throw new XMLStreamException("Prefix cannot be null");
    }

    if (namespaceURI == null) {
      throw new XMLStreamException("Namespace uri cannot be null");
    }

    if (localName == null) {
      throw new XMLStreamException("Local name cannot be null");
    }

    if (value == null) {
      throw new XMLStreamException("Attribute value cannot be null");
    }

    // Like namespace declarations, attributes can only go on the element still pending.
    if (currentElement == null) {
      throw new XMLStreamException("The current node does not allow attributes");
    }

    String qName = XMLUtil.makeQName(namespaceURI,localName,prefix);
    currentElement.attributes.addAttribute(namespaceURI,localName,qName,"CDATA",value);
  }

  public void writeCharacters(String text) throws XMLStreamException {
    // Goes through the char-array form, which flushes the pending element first.
    char[] cs = text.toCharArray();
    writeCharacters(cs,0,cs.length);
  }

  public void writeCharacters(char[] text, int start,
    int len) throws XMLStreamException {
    closeCurrentElement();
    try {
      handler.characters(text,start,len);
    } catch (SAXException sex) {
      throw new XMLStreamException(sex);
    }
  }

  /**
   * Without a lexical handler the data is sent as plain characters, with no CDATA bracketing.
   */
  public void writeCData(String data) throws XMLStreamException {
    closeCurrentElement();
    try {
      char[] cs = data.toCharArray();
      if (lexicalHandler != null) {
        lexicalHandler.startCDATA();
        handler.characters(cs,0,cs.length);
        lexicalHandler.endCDATA();
      } else {
        handler.characters(cs,0,cs.length);
      }
    } catch (SAXException sex) {
      throw new XMLStreamException(sex);
    }
  }

  public void writeEntityRef(String name) throws XMLStreamException {
  }

  public void writeProcessingInstruction(String target) throws XMLStreamException {
    writeProcessingInstruction(target,null);
  }

  public void writeProcessingInstruction(String target,
    String data) throws XMLStreamException {
    closeCurrentElement();
    try {
      handler.processingInstruction(target,data);
    } catch (SAXException sex) {
      throw new XMLStreamException(sex);
    }
  }

  /**
   * Flushes the pending element even when no lexical handler exists and the comment is dropped.
   */
  public void writeComment(String data) throws XMLStreamException {
    closeCurrentElement();
    if (lexicalHandler != null) {
      try {
        char[] cs = data.toCharArray();
        lexicalHandler.comment(cs,0,cs.length);
      } catch (SAXException sex) {
        throw new XMLStreamException(sex);
      }
    }
  }

  public void writeDTD(String dtd) throws XMLStreamException {
    // not supported
    throw new UnsupportedOperationException();
  }

  public Object getProperty(String name) {
    return null;
  }

}
