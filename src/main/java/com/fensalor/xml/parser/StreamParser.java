package com.fensalor.xml.parser;

import com.fensalor.xml.reader.Doctype;

import java.io.IOException;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.ext.LexicalHandler;

/**
 * An XML stream parser with a pull-style API.  When the <i>next</i>
 * method is called, the parser returns the next event code - one of
 * the defined constants - and provides the information about that
 * event via the query methods defined in this class.
 *
 * <ul>
 * <li>Text coalescing is an option
 * <li>One can use <i>getNamespaces</i> to get the namespace
 *     declarations.
 * <li>Attributes are passed as a SAX <i>Attributes</i> instance.
 * <li>Use <i>getDocumentLocator</i> to get SAX2 location information
 * </ul>
 */
public class StreamParser
  implements ContentHandler, LexicalHandler, DTDHandler {

  // Event types
  public static final int START_DOC       = 7;
  public static final int END_DOC         = 8;
  public static final int START           = 1;
  public static final int END             = 2;
  public static final int CHARS           = 4;
  public static final int CDATA           = 12;
  public static final int PI              = 3;
  public static final int DTD             = 11;
  public static final int COMMENT         = 5;
  public static final int UNKNOWN         = -1;

  private Parser parser;
  private boolean coalescing;
  private int state;
  /**
   * -1 means no event is held for the next call to next().
   */
  private int lookahead = -1;
  private Locator locator;
  private Doctype doctype;
  private String qName;
  private String uri;
  private String localName;
  private Attributes attributes;
  private Namespaces namespaces;
  private SBuf textBuf = new SBuf();
  private SBuf commentBuf = new SBuf();
  private String piTarget;
  private String piData;

  /** Create an uninitialized XML stream parser */
  public StreamParser() {
    // The parser's callbacks land in this object's fields and buffers; next() then reports the
    // event code and the query methods read those fields.
    parser = new Parser();
    parser.setContentHandler(this);
    parser.setLexicalHandler(this);
    parser.setDTDHandler(this);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Parser configuration

  /**
   * Set the namespace-awareness of the parser.  When the parser is
   * namespace-aware, its behavior is described by the namespace
   * rules.  When not namespace-aware, namespace prefixes are never
   * resolved.  Instead, prefixes remain a part of the element and
   * attribute names.
   *
   * @param namespaceAware true if the parser is to be namespace-aware
   *
   * @throws IllegalStateException if the parser rejects the setting.
   */
  public void setNamespaceAware(boolean namespaceAware) {
    try {
      parser.setNamespaceAware(namespaceAware);
    }
    catch (SAXNotSupportedException ex) {
      // Only the message is carried into the unchecked exception; the SAX exception is not
      // attached as its cause.
      throw new IllegalStateException(ex.getMessage());
    }
  }

  /** Return true if namespace-aware */
  public boolean isNamespaceAware() {
    return parser.getNamespaceAware();
  }

  /**
   * Set whether or not the parser reports namespace prefixes in
   * qualified names.  If set to true then prefixes will be reported
   * as part of element and attribute names.  If set to false, then
   * prefixes will not be reported in qualified names.  If namespace
   * processing is turned off, this setting has no effect.
   *
   * @param namespacePrefixes new value.
   *
   * @throws IllegalStateException if the parser rejects the setting.
   */
  public void setNamespacePrefixes(boolean namespacePrefixes) {
    try {
      parser.setNamespacePrefixes(namespacePrefixes);
    }
    catch (SAXNotSupportedException ex) {
      throw new IllegalStateException(ex.getMessage());
    }
  }

  /** Return true is namespace prefixes are reported */
  public boolean isNamespacePrefixes() {
    return parser.getNamespacePrefixes();
  }

  /**
   * Set the validation state of the parser.  If set to true, the parser
   * will validate the input document.  If false, the parser will not
   * validate the input (although it will still resolve entities defined
   * in a dtd which is optionally present in the document).
   *
   * @param v new value
   *
   * @throws IllegalStateException if the parser rejects the setting.
   */
  public void setValidating(boolean v) {
    try {
      parser.setValidation(v);
    }
    catch (SAXNotSupportedException ex) {
      throw new IllegalStateException(ex.getMessage());
    }
  }

  /** Return true if the parser is validating */
  public boolean isValidating() {
    return parser.getValidation();
  }

  /**
   * Set whether or not the parser coalesces text.  If coalescing is
   * set to true, the parser hides boundaries in text due to entity
   * boundaries and returns text as a single block.  If set to false,
   * the parser may return text as multiple blocks due to the way the
   * input is read and entity substitution.  This setting can be
   * changed while parsing.
   *
   * @param coalescing new value.
   */
  public void setCoalescing(boolean coalescing) {
    // Read by next() for each event pulled fresh from the parser, so a change applies from the
    // next such event.
    this.coalescing = coalescing;
  }

  /**
   * Return true if the parser coalesces text.
   */
  public boolean isCoalescing() {
    return coalescing;
  }


  /**
   * Allow a SAX2 EntityResolver to be registered with the parser.
   */
  public void setEntityResolver(EntityResolver resolver) {
    parser.setEntityResolver(resolver);
  }

  /**
   * Return the current SAX2 EntityResolver or null.
   */
  public EntityResolver getEntityResolver() {
    return parser.getEntityResolver();
  }

  /**
   * Allow an error handler to be registered with the parser.
   */
  public void setErrorHandler(ErrorHandler handler) {
    parser.setErrorHandler(handler);
  }

  /**
   * Return the current SAX2 ErrorHandler or null.
   */
  public ErrorHandler getErrorHandler() {
    return parser.getErrorHandler();
  }

  ///////////////////////////////////////////////////////////////////////////
  // Parsing methods

  /**
   * Open the input stream represented by the source and prepare for
   * parsing.
   *
   * @param source the input source
   *
   * @exception SAXException is thrown if a well-formedness error
   *     occurs opening the input source.
   * @exception IOException is thrown if an I/O error occurs opening
   *     the source.
   */
  public void open(InputSource source)
    throws SAXException, IOException {
    parser.open(source);
  }

  public void close()
    throws IOException {
    parser.close();
  }

  /**
   * Return the next event from the stream.  This method parses the
   * document until an event has been detected.
   *
   * @return the event type of the event detected.
   */
  public int next()
    throws SAXException, IOException {
    // A held lookahead event is returned without clearing the buffers. Its callbacks already ran
    // during the coalescing loop below, so a held COMMENT's text is already in commentBuf and must
    // not be wiped.
    if (lookahead != -1) {
      state = lookahead;
      lookahead = -1;
    }
    else {
      // Callbacks append rather than replace, so both buffers are emptied only before a fresh
      // event is pulled from the parser.
      textBuf.clear();
      commentBuf.clear();

      // Parser event codes are compared directly with this class's constants, so the two sets must
      // agree.
      state = parser.nextContent();
      // While coalescing, consecutive CHARS events are drained into textBuf, and the first event
      // of another kind is kept in lookahead. For example, three CHARS events in a row come back
      // as one CHARS whose value is their concatenation. That held event's callback has already
      // overwritten fields such as qName or piTarget while the state still reports CHARS.
      if (coalescing && state == StreamParser.CHARS) {
	do {
	  lookahead = parser.nextContent();
	} 
	while (lookahead == StreamParser.CHARS);
      }
    }
    return state;
  }

  /** Return the current event state */
  public int getState() {
    return state;
  }

  /// Parser information methods

  /** Return the version of the XML document */
  public String getVersion() { return parser.getVersion(); }

  /** Return the encoding of the XML document */
  public String getEncoding() { return parser.getEncoding(); }

  /** Standalone document indicator */
  public boolean isStandalone() {
    return parser.isStandalone();
  }

  public boolean standaloneSet() {
    return parser.standaloneSet();
  }

  // Qualified name methods

  /** Return the current element or attribute QName */
  public String getQName() { return qName; }

  /** Return the current namespace URI */
  public String getURI() { return uri; }

  /** Return the current local name */
  public String getLocalName() { return localName; }

  /** Returns an instance of the current attributes */
  public Attributes getAttributes() { return attributes; }

  /**
   * Return the namespace declarations of the current element
   */
  public Namespaces getNamespaces() { return namespaces; }


  /**
   * Return the namespace URI of the given prefix in the current
   * context
   */
  public String getNamespaceURI(String prefix) {
    // Declarations on the current element are checked first, then the parser's enclosing scope.
    // This needs a START or END event first, since namespaces is set only there.
    String uri = namespaces.getNamespaceURI(prefix);
    return (uri != null) ? uri : parser.getNamespaceURI(prefix);
  }

  /**
   * Return a namespace prefix defined in the current scope which is
   * mapped to the given namespace URI.
   *
   * @param uri the namespace URI
   *
   * @return the prefix
   */
  public String getPrefix(String uri) {
    return parser.getPrefix(uri);
  }

  /**
   * Return an iterator over all of the namespace prefixes defined
   * in the current scope which are mapped to the namespace URI.  The
   * default namespace, if any, is represented as the empty string.
   *
   * @param uri the namespace URI
   * 
   * @return an iterator of prefixes (as String objects)
   */
  public Iterator getPrefixes(String uri) {
    return parser.getPrefixes(uri);
  }


  // Data query methods

  public String getValue() {
    // Only PI, CHARS, CDATA and COMMENT events carry a value. CDATA and CHARS share textBuf.
    switch (state) {
    case START_DOC:
      return null;
    case PI:
      return (piData);
    case END_DOC:
    case END:
      return null;
    case CHARS:
      return textBuf.toString();
    case COMMENT:
      return commentBuf.toString();
    case CDATA:
      return textBuf.toString();
    default:
      return null;
    }
  }

  /**
   * Returns an array of characters.  When the parser is coalescing,
   * the <i>srcBegin</i> and <i>srcEnd</i> arguments represent the
   * range within the block.  Otherwise, this method works in the same manner
   * as the getValue() method.
   *
   * @param bufBegin the initial offset within the character block to be
   *        copied
   * @param bufEnd the final offset of the character block to be copied
   * @param buffer the destination buffer to store this subarray.
   * @param bufOffset the offset in the destination array at which to
   *        store the subarray.
   *
   * @return The number of characters retrieved from the char array
   */
  public int getChars(int bufBegin, int bufEnd, char[] buffer, int bufOffset) {
    // Events without text return 0 and copy nothing.
    SBuf buf;
    switch (state) {
    case CHARS:
    case CDATA:
      buf = textBuf;
      break;
    case COMMENT:
      buf = commentBuf;
      break;
    default:
      return 0;
    }

    int length = buf.length();
    if (bufBegin < 0)
      throw new StringIndexOutOfBoundsException(bufBegin);
    if (bufEnd < 0)
      throw new StringIndexOutOfBoundsException(bufEnd);
    // The end is clamped to the text length rather than rejected. With 5 chars, getChars(2, 10,
    // ...) copies 3 chars and returns 3.
    if (bufEnd > length)
      bufEnd = length;
    // Checked after clamping, so a start past the text end throws. With 5 chars, getChars(7, 9,
    // ...) clamps the end to 5 and then fails here.
    if (bufBegin > bufEnd)
      throw new StringIndexOutOfBoundsException("srcBegin > srcEnd");

    buf.getChars(bufBegin, bufEnd, buffer, bufOffset);

    return (bufEnd - bufBegin);
  }

  // Processing instruction methods

  /** Return the target within a processing instruction */
  public String getPITarget() {
    return piTarget;
  }

  /** Return the data section of a processing instruction */
  public String getPIData() {
    return piData;
  }

  // Event data methods

  /**
   * Return a SAX2 Locator object holding the current location in
   * the input document, or null if location information is not
   * available.  If no document is being parsed, the effect of
   * calling this method is undefined.
   */
  public Locator getDocumentLocator() {
    return locator;
  }

  /**
   * Null until a DOCTYPE has been reported, for example for a document without one.
   */
  public Doctype getDoctype() {
    return doctype;
  }

  ///////////////////////////////////////////////////////////////////////////
  // ContentHandler implementation

  @Override
  public void setDocumentLocator(Locator locator) {
    this.locator = locator;
  }

  @Override
  public void startDocument() {
  }

  @Override
  public void endDocument() {
  }

  @Override
  public void startPrefixMapping(String prefix, String uri) {
  }

  @Override
  public void endPrefixMapping(String prefix) {
  }

  @Override
  public void startElement(String uri, String localName, String qName,
			   Attributes attributes) {
    // The attributes reference is stored as given, not copied.
    this.uri = uri;
    this.localName = localName;
    this.qName = qName;
    this.attributes = attributes;
    this.namespaces = parser.getNamespaces();
  }

  @Override
  public void endElement(String uri, String localName, String qName) {
    // Attributes are left unchanged here, so after an END event getAttributes returns those of the
    // last start element.
    this.uri = uri;
    this.localName = localName;
    this.qName = qName;
    this.namespaces = parser.getNamespaces();
  }

  @Override
  public void characters(char[] ch, int begin, int len) {
    // Appends so that coalesced CHARS events accumulate into one value.
    textBuf.append(ch, begin, len);
  }

  /**
   * Ignorable whitespace is dropped and never appears in a CHARS value.
   */
  @Override
  public void ignorableWhitespace(char[] ch, int begin, int len) {
  }

  @Override
  public void processingInstruction(String target, String data) {
    // next() never resets these, so they keep the last instruction's values until another PI
    // arrives.
    this.piTarget = target;
    this.piData = data;
  }

  @Override
  public void skippedEntity(String name) {
  }

  ///////////////////////////////////////////////////////////////////////////
  // LexicalHandler implementation

  @Override
  public void startDTD(String root, String publicId, String systemId) {
    // A new Doctype per DTD; notation and unparsed entity declarations are added to it afterwards.
    this.doctype = new Doctype(root, publicId, systemId);
  }

  @Override
  public void startCDATA() {
  }

  @Override
  public void endCDATA() {
  }

  @Override
  public void startEntity(String name) {
  }

  @Override
  public void endEntity(String name) {
  }

  @Override
  public void endDTD() {
  }

  @Override
  public void comment(char[] text, int begin, int len) {
    // Appended so that all comment callbacks for one event join in commentBuf.
    commentBuf.append(text, begin, len);
  }

  ///////////////////////////////////////////////////////////////////////////
  // DTDHandler implementation

  @Override
  public void notationDecl(String name, String publicId, String systemId) {
    // startDTD must have run first. With assertions disabled, a null doctype throws
    // NullPointerException on the next line.
    assert doctype != null;
    Doctype.Notation note =
      new Doctype.Notation(name, publicId, systemId);
    doctype.getNotations().add(note);
  }

  @Override
  public void unparsedEntityDecl(String name, String publicId, String systemId,
				 String notationName) {
    assert doctype != null;
    Doctype.Entity entity =
      new Doctype.Entity(name, publicId, systemId, notationName);
    doctype.getEntities().add(entity);
  }
}
