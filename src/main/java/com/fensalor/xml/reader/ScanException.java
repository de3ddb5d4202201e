/*
 * Parse error whose message starts with the system id and line number whenever the SAX location
 * data supplies them.
 */
package com.fensalor.xml.reader;

import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;

/**
 * Exception class thrown during XML stream parsing.
 * 
 */
public class ScanException extends SAXParseException {

  public ScanException(String message) {
    super(message, null);
  }

  public ScanException(String message, Locator locator) {
    super(message, locator);
  }

  public ScanException(String message, Locator locator, Exception ex) {
    super(message, locator, ex);
  }

  public ScanException(String message, String publicId, String systemId, 
		       int lineNumber, int columnNumber) {
    super(message, publicId, systemId, lineNumber, columnNumber);
  }

  /**
   * Override getMessage such that it handles null systemID && lineNumber
   */
  @Override
  public String getMessage() {
    StringBuffer buf = new StringBuffer();
    if (getSystemId() != null) {
      buf.append(getSystemId());
      buf.append(": ");
    }
    if (getLineNumber() > 0) {
      buf.append("line ");
      buf.append(getLineNumber());
      buf.append(": ");
    }
    if (super.getMessage() != null)
      buf.append(super.getMessage());

    return buf.toString();
  }
}
