package com.fensalor.xml.reader;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;

/**
 * The XML reader.  It is used by applications to extract data from an
 * XML input source in a pull-style fashion that works well for compound
 * documents.
 *
 */
public abstract class XmlReader {

  /// White space processing modes
  public static final int WS_COLLAPSE  = 0;
  /**
   * Passed as the wsMode argument of atChars, takeChars, takeLeaf and peekLeaf.
   */
  public static final int WS_NORMALIZE = 1;
  public static final int WS_PRESERVE  = 2;

  /**
   * Open an XmlReader instance.
   *
   * @param source the InputSource
   *
   * @return An XmlReader instance
   *
   * @exception ScanException is thrown if a XML
   *     well-formedness error occurs parsing the file
   * @exception IOException is thrown if an error occurs
   *     opening the reader.
   */
  public static XmlReader open(InputSource source)
    throws ScanException, IOException {
    // No entity resolver is used.
    return new XmlReaderImpl(source, null);
  }

  /**
   * Open an XmlReader instance.
   *
   * @param source the InputSource
   * @param resolver an EntityResolver to be used to resolve
   *        external entities
   *
   * @return An XmlReader instance
   *
   * @exception ScanException is thrown if a XML
   *     well-formedness error occurs parsing the file
   * @exception IOException is thrown if an error occurs
   *     opening the reader.
   */
  public static XmlReader open(InputSource source, EntityResolver resolver)
    throws ScanException, IOException {
    return new XmlReaderImpl(source, resolver);
  }

  /**
   * Open an XmlReader instance on a URL.
   *
   * @param url a URL
   * @param resolver an EntityResolver to be used to resolve
   *        external entities
   *
   * @return An XmlReader instance
   *
   * @exception ScanException is thrown if a XML
   *     well-formedness error occurs parsing the file
   * @exception IOException is thrown if an error occurs
   *     opening the reader.
   */
  public static XmlReader open(URL url, EntityResolver resolver)
    throws ScanException, IOException {
    // The stream is opened here. Setting the system id lets relative references and error messages
    // refer to the URL.
    InputSource source = new InputSource(url.openStream());
    source.setSystemId(url.toString());
    return new XmlReaderImpl(source, resolver);
  }

  /**
   * Open an XmlReader instance by reading a file.
   *
   * @param file the file to read.
   * @param resolver an EntityResolver to be used to resolve
   *        external entities
   *
   * @return An XmlReader instance
   *
   * @exception ScanException is thrown if a XML
   *     well-formedness error occurs parsing the file
   * @exception IOException is thrown if an error occurs
   *     opening the reader.
   */
  public static XmlReader open(File file, EntityResolver resolver)
    throws ScanException, IOException
  {
    // The source carries only a system id, so the file is opened from this file: URL when parsing
    // starts.
    String systemId = "file:" + file.getAbsolutePath();
    // Windows paths use backslashes, which are not valid URL separators, so "C:\a\b.xml" becomes
    // "file:C:/a/b.xml".
    if (File.separatorChar == '\\')
      systemId = systemId.replace('\\', '/');
    InputSource source = new InputSource(systemId);
    return new XmlReaderImpl(source, resolver);
  }

  /** Close the reader */
  public abstract void close() throws IOException;

  /** Return the Doctype of the input, if defined */
  public abstract Doctype getDoctype();

  // atStart() tests for the <start> of an <item>

  /** Return true if the next event is a Start */
  public abstract boolean atStart()
    throws ScanException, IOException;

  /**
   * Return true if the next event is a Start for the given tag
   */
  public abstract boolean atStart(String qName)
    throws ScanException, IOException;

  /** Return the tag value of the current Start event */
  public abstract String peekStart()
    throws ScanException, IOException;

  /** Return the QName of the element being parsed */
  public abstract String takeStart()
    throws ScanException, IOException;

  /**
   * Require that the current event is a Start of the given
   * qualified name.
   *
   * @param qName the qualified name
   */
  public abstract void takeStart(String qName)
    throws ScanException, IOException;

  // atAttributes()/takeAttributes() are used for extended options

  /** Return true if we are at an attributes instance */
  public abstract boolean atAttributes();

  /** Return the current attributes */
  public abstract Attributes takeAttributes();

  // takeAttribute() is used when the next scan item is an
  // <empty> element with attributes.

  /**
   * Return the attribute value of the given tag, throwing an
   * exception if the value is null or empty.  The current state
   * must be that of a matching EMPTY start.
   *
   * @param qName a string of the form "element:#attr".  If the
   *        element doesn't match, an exception is thrown.  If the
   *        attribute value is empty or missing, an exception is
   *        thrown.  The ":" in the tag name is required to indicate
   *        we are accessing an attribute value rather than reading
   *        item text.
   *
   * @return the attribute value
   */
  public abstract String takeAttribute(String qName)
    throws ScanException;

  /**
   * Return the attribute value of the given element type, or
   * null if it does not exist.  The current state
   * must be that of a matching EMPTY start.
   *
   * @param qName the element and attribute qualified name.
   *
   * @return the attribute value, or null if it does not exist.
   */
  public abstract String peekAttribute(String qName);

  /**
   * Return true if the next event is an End.  
   */
  public abstract boolean atEnd()
    throws ScanException, IOException;

  /**
   * Return true if the next event is end of the given tag qName.
   */
  public abstract boolean atEnd(String qName)
    throws ScanException, IOException;

  /**
   * Return the qName of the element whose end tag we are
   * processing.
   */
  public abstract String takeEnd()
    throws ScanException, IOException;

  /**
   * Verify the current item is the end of the element described
   * by this qualified name.
   */
  public abstract void takeEnd(String qName)
    throws ScanException, IOException;

  /**
   * Skip the current element branch
   */
  public abstract void skipBranch()
    throws ScanException, IOException;

  /**
   * Returns true if the next value is characters.
   *
   * @param wsMode whitespace handling mode (collapse, normalize or
   *        preserve).
   * <br>
   * <ul>
   * <li>Collapse mode removes all whitespace except
   *     space (0x20).  Consecutive whitespace characters are
   *     removed.  Spaces preceding and trailing whitespace are
   *     also removed.
   * <li>Preserve mode does not modify the input.
   * <li>Normalize mode folds all whitespace to spaces (0x20s).
   * </ul>
   *
   * @return true if the next value is characters.
   */
  public abstract boolean atChars(int wsMode)
    throws ScanException, IOException;

  /**
   * Returns the next item and moves to the next item.  The input
   * data is converted as described by the wsMode argument.
   *
   * @param wsMode whitespace handling mode (collapse, normalize or
   *        preserve).
   * @return a String containing the element value
   */
  public abstract String takeChars(int wsMode)
    throws ScanException, IOException;

  /**
   * Returns true at the end of the document.
   */
  public abstract boolean atEndOfDocument()
    throws ScanException, IOException;

  /**
   * Consume the end of the document.
   */
  public abstract void takeEndOfDocument()
    throws ScanException, IOException;

  ///////////////////////////////////////////////////////////////////////////

  /**
   * Parse the content of this node as an empty tag with no
   * content
   *
   * @param tag the element type
   */
  public final void takeEmpty(String tag)
    throws ScanException, IOException {
    // Any text or child element between the tags makes takeEnd fail.
    takeStart(tag);
    takeEnd(tag);
  }

  /**
   * Parse the content of this node as a tag with a string value,
   * using the collapse whitespace mode.
   *
   * @param tag the element type
   *
   * @return the string value of this node
   */
  public final String takeLeaf(String tag)
    throws ScanException, IOException {
    return takeLeaf(tag, WS_COLLAPSE);
  }

  /**
   * Parse the content of this node as a tag with a string value.
   * The resulting value is processed in accordance with the wsMode
   * parameter.
   *
   * @param tag the element type
   * @param wsMode The whitespace mode as described in atChars().
   *
   * @return the string value of this node, or the empty string if no
   *         value is present.
   */
  public final String takeLeaf(String tag, int wsMode)
    throws ScanException, IOException {
    // An element with no text gives "" rather than null, so the numeric parsers below throw on it.
    String value = "";
    takeStart(tag);

    if (atChars(wsMode))
      value = takeChars(wsMode);
    takeEnd(tag);

    return value;
  }

  /**
   * Parse the content of this node as a tag with a boolean value.
   * A true value is any of true or yes.  Anything else is
   * interpreted as false.
   *
   * @param tag the element
   *
   * @return the boolean value of this node
   */
  public final boolean takeBoolean(String tag)
    throws ScanException, IOException {
    String value = takeLeaf(tag, WS_COLLAPSE);
    // The collapsed text must be exactly "true" or "yes"; "True", "1" or "" give false.
    return !value.equals("true") && !value.equals("yes") ? false : true;
  }

  /**
   * Parse the content of this node as an element with a short value.
   *
   * @param tag the element
   * 
   * @return the short value of this tag
   */
  public final short takeShort(String tag)
    throws ScanException, IOException {
    // The locator is fetched before takeLeaf consumes the element, and that is the one attached to
    // any error.
    Locator locator = getLocator();
    String value = takeLeaf(tag, WS_COLLAPSE);
    try {
      // An empty element or an out-of-range value such as "40000" throws NumberFormatException,
      // which is reported as a ScanException.
      return Short.parseShort(value);
    }
    catch (NumberFormatException ex) {
      throw new ScanException("A short value expected for tag '" + tag + "'",
			      locator);
    }
  }

  /**
   * Parse the content of this node as an element with an integer value.
   *
   * @param tag the element
   * 
   * @return the integer value of this tag
   */
  public final int takeInt(String tag)
    throws ScanException, IOException {
    Locator locator = getLocator();
    String value = takeLeaf(tag, WS_COLLAPSE);
    try {
      return Integer.parseInt(value);
    }
    catch (NumberFormatException ex) {
      throw new ScanException("An integer value expected for tag '" + tag + "'",
			      locator);
    }
  }

  /**
   * Parse the content of this node as an element with a long value.
   *
   * @param tag the element
   * 
   * @return the long value of this tag
   */
  public final long takeLong(String tag)
    throws ScanException, IOException {
    Locator locator = getLocator();
    String value = takeLeaf(tag, WS_COLLAPSE);
    try {
      return Long.parseLong(value);
    }
    catch (NumberFormatException ex) {
      throw new ScanException("A long value expected for tag '" + tag + "'",
			      locator);
    }
  }

  /**
   * Parse the content of this node as an element with a float value.
   *
   * @param tag the element
   * 
   * @return the float value of this tag
   */
  public final float takeFloat(String tag)
    throws ScanException, IOException {
    Locator locator = getLocator();
    String value = takeLeaf(tag, WS_COLLAPSE);
    try {
      return Float.parseFloat(value);
    }
    catch (NumberFormatException ex) {
      throw new ScanException("A float value expected for tag '" + tag + "'",
			      locator);
    }
  }

  /**
   * Parse the content of this node as an element with a double value.
   *
   * @param tag the element
   * 
   * @return the double value of this tag
   */
  public final double takeDouble(String tag)
    throws ScanException, IOException {
    Locator locator = getLocator();
    String value = takeLeaf(tag, WS_COLLAPSE);
    try {
      return Double.parseDouble(value);
    }
    catch (NumberFormatException ex) {
      throw new ScanException("A double value expected for tag '" + tag + "'",
			      locator);
    }
  }

  /**
   * Test for a leaf content using the collapse whitespace mode.
   * If the next event is a Start of <i>tag</i>, the leaf is taken
   * and its value returned; otherwise null is returned.
   *
   * @param tag the element tag value.
   */
  public final String peekLeaf(String tag)
    throws ScanException, IOException {
    return peekLeaf(tag, WS_COLLAPSE);
  }

  /**
   * Test for a leaf content.  If the next event is a Start of
   * <i>tag</i>, the leaf is taken and its value returned; otherwise
   * null is returned.
   *
   * @param tag the element tag value.
   * @param wsMode The whitespace mode as described in atChars().
   */
  public final String peekLeaf(String tag, int wsMode)
    throws ScanException, IOException {
    // A non-matching element is left unconsumed for the caller.
    if (!atStart(tag)) {
      return null;
    }
    return takeLeaf(tag, wsMode);
  }

  /** Return a locator representing the current line location */
  public abstract Locator getLocator();
}
