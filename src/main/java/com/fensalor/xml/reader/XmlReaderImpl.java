/*
 * Wraps a pull StreamParser in a cursor that callers drive with at/peek/take calls: at* methods
 * test the current event without consuming it, take* methods check it, throw ScanException on a
 * mismatch and advance through next(). The constructor positions the reader on the first start
 * tag. next() drops comments and processing instructions, merges neighbouring character and CDATA
 * events into one CHARS event held in strBuf, and keeps the attributes of a start tag it has just
 * left. The tag methods call skipWhitespace first, so whitespace-only text between tags is passed
 * over.
 */
package com.fensalor.xml.reader;

import com.fensalor.xml.parser.EntityReader;
import com.fensalor.xml.parser.StreamParser;

import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.LocatorImpl;

public class XmlReaderImpl extends XmlReader {
    private StreamParser parser;

    // Parser event code, one of StreamParser's START, END, PI, CHARS,
    // COMMENT, END_DOC and CDATA.
    private int state;

    // Lookahead parser state used when coalescing character data.
    private int lookahead = -1;
    /**
     * Text of the current CHARS event, rebuilt by next(); it stays readable after the parser has
     * moved on to the lookahead event.
     */
    private StringBuffer strBuf = new StringBuffer();
    /**
     * Attributes of the start tag most recently consumed by next(); the same instance is cleared
     * and refilled, and takeAttributes hands it out directly.
     */
    private AttributesImpl attributes = new AttributesImpl();
    /**
     * True only between the next() that leaves a start tag and the following advance; it gates the
     * attribute accessors.
     */
    private boolean atStart = false;

    public XmlReaderImpl(InputSource source, EntityResolver resolver)
	                                   throws ScanException, IOException 
    {
	// ok stays false until the first start tag is reached, so the finally block closes the parser
	// on any failure, including IOException and runtime exceptions.
	boolean ok = false;
	try {
	    this.parser = new StreamParser();
	    parser.setEntityResolver(resolver);
	    parser.open(source);
	    // Skips prolog events such as comments, PIs and whitespace until the first start tag.
	    do state = parser.next(); while (state != StreamParser.START);
	    ok = true;
	} catch (SAXParseException e) {
	    // SAXParseException is caught before its superclass so its ids, line and column reach the
	    // ScanException; other SAX errors keep only the message.
	    throw new ScanException(e.getMessage(), e.getPublicId(),
		e.getSystemId(), e.getLineNumber(), e.getColumnNumber());
	} catch (SAXException e) {
	    throw new ScanException(e.getMessage());
	} finally {
	    if (!ok && parser != null) {
		try {
		    parser.close();
		} catch (IOException ignored) {
		}
	    }
	}
    }

    public void close() throws IOException {
	parser.close();
    }

    public Doctype getDoctype() {
        return parser.getDoctype();
    }

    /**
     * Before moving, a start tag being left has its attributes copied, so they are readable after
     * takeStart. A saved lookahead event becomes current without reading the parser. Example:
     * chars "a", CDATA "b", a comment, chars "c", then an end tag give one CHARS event "abc", with
     * the end tag held in lookahead.
     */
    private void next() throws ScanException, IOException {
	try {
	    if (state == StreamParser.START) {
		org.xml.sax.Attributes src = parser.getAttributes();
		int len = src.getLength();
		attributes.clear();
		for (int i = 0; i < len; ++i) {
		    attributes.addAttribute(src.getQName(i), src.getValue(i));
		}
		atStart = true;
	    } else {
		atStart = false;
	    }

	    // Processing the state lookahead and assigning it back to state.
	    if (lookahead != -1) {
		// The parser already sits on this event, so getQName and getAttributes still match it.
		state = lookahead;
		lookahead = -1;
	    } else {
		// Comments and processing instructions never surface as events.
		do {
		    state = parser.next();
		} while (state == StreamParser.COMMENT || state == StreamParser.PI);
		    
		if (state == StreamParser.CDATA || state == StreamParser.CHARS) {
		    state = StreamParser.CHARS;

		    // Coalescing adjacent character data and CDATA sections,
		    // skipping comments and processing instructions.
		    strBuf.setLength(0);
		    strBuf.append(parser.getValue());
		    // Only reading a non-text event shows that the text has ended; that event is kept in
		    // lookahead instead of being lost, and each getValue is read before the parser moves
		    // again.
		    do {
			lookahead = parser.next();
			if (lookahead == StreamParser.CDATA || lookahead == StreamParser.CHARS) {
			    strBuf.append(parser.getValue());
			}
		    } while (lookahead == StreamParser.CDATA
			  || lookahead == StreamParser.CHARS
			  || lookahead == StreamParser.COMMENT
			  || lookahead == StreamParser.PI);
		}
	    }
	    if (state == StreamParser.END_DOC) {
		close();
	    }
	} catch (SAXParseException e) {
	    throw new ScanException(e.getMessage(), e.getPublicId(),
		e.getSystemId(), e.getLineNumber(), e.getColumnNumber());
	} catch (SAXException e) {
	    throw new ScanException(e.getMessage());
	}
    }

    private static boolean isWhitespace(char ch) {
	if (ch > ' ') return false;
	return ch == ' ' || ch == '\n' || ch == '\r' || ch == '\t';
    }
    
    /**
     * Scans from the last character backwards and returns at the first non-whitespace one.
     * Example: " \n" (or empty text) is consumed, while " x " stays current.
     */
    private void skipWhitespace() throws ScanException, IOException {
	while (state == StreamParser.CHARS) {
	    StringBuffer v = strBuf;
	    int len = v.length();
	    while (--len >= 0) {
		if (!isWhitespace(v.charAt(len))) return;
	    }
	    next(); // Continue next when all characters are whitespace
	}
    }

    // Returns true if reader is at the start tag.

    public boolean atStart() throws ScanException, IOException {
	skipWhitespace();
	return state == StreamParser.START;
    }

    // Returns true if the start tag is equals to name.

    public boolean atStart(String name) throws ScanException, IOException {
	skipWhitespace();
	return state == StreamParser.START && name.equals(parser.getQName());
    }

    // Returns the element name of the start tag.

    public String peekStart() throws ScanException, IOException {
	// Unlike takeStart, this leaves the tag current, so its attributes are not yet available
	// through takeAttributes.
	skipWhitespace();
	if (state != StreamParser.START) {
	    throw new ScanException("Start tag expected", getLocator());
	}
	return parser.getQName();
    }

    // Consumes start tag and returns its name.

    public String takeStart() throws ScanException, IOException {
	skipWhitespace();
	if (state != StreamParser.START) {
	    throw new ScanException("Start tag expected", getLocator());
	}
	String name = parser.getQName();
	// This advance copies the tag's attributes and sets atStart, which is what makes
	// takeAttributes work right after takeStart.
	next();
	return name;
    }

    // Consumes start tag if it is equals to name.

    public void takeStart(String name) throws ScanException, IOException {
	skipWhitespace();
	if (state != StreamParser.START) {
	    throw new ScanException("Start tag '" + name + "' expected", getLocator());
	}
	String elem = parser.getQName();
	if (!name.equals(elem)) {
            throw new ScanException("Start tag '" + name + "' expected"
		+ ", but now meet tag '" + elem + "'", getLocator()); 
	}
	next();
    }

    // Returns true when there is the attributes of current start tag.

    public boolean atAttributes() {
	return atStart && attributes.getLength() > 0;
    }

    public Attributes takeAttributes() {
	if (!atStart) {
	    throw new IllegalStateException(
		"The reader is not positioned at attributes");
	}
	return attributes;
    }

    /**
     * A missing attribute is a ScanException; being away from a just-consumed start tag is an
     * IllegalStateException. peekAttribute returns null instead.
     */
    public String takeAttribute(String name) throws ScanException {
	if (!atStart) {
	    throw new IllegalStateException(
		"The reader is not positioned at attributes");
	}
	String val = attributes.getValue(name);
	if (val  == null) {
	    throw new ScanException("The '" + name + "' attribute is required",
		getLocator());
	}
	return val;
    }

    public String peekAttribute(String name) {
	if (!atStart) {
	    throw new IllegalStateException(
		"The reader is not positioned at attributes");
	}
	return attributes.getValue(name);
    }


    public boolean atEnd() throws ScanException, IOException {
	skipWhitespace();
	return state == StreamParser.END;
    }

    public boolean atEnd(String name) throws ScanException, IOException {
	skipWhitespace();
	return state == StreamParser.END && name.equals(parser.getQName());
    }

    /**
     * A start tag, leftover non-whitespace text and any other event, such as end of document, each
     * get their own message; only an end tag is consumed.
     */
    public String takeEnd() throws ScanException, IOException {
	skipWhitespace();
	switch (state) {
	case StreamParser.START:
	    String elem = parser.getQName();
	    throw new ScanException("Start tag '" + elem + "' is not allowed here" + 
		", it must be a end of a tag", getLocator());

	case StreamParser.END:
	    String val = parser.getQName();
	    next();
	    return val;

	case StreamParser.CHARS:
	    throw new ScanException("Character data is not allowed here, it must be a end of a tag",
                getLocator());

	default:
	    throw new ScanException("End tag expected", getLocator());
	}
    }

    public void takeEnd(String name) throws ScanException, IOException {
	skipWhitespace();
	String elem;
	switch (state) {
	case StreamParser.START:
	    elem = parser.getQName();
	    throw new ScanException("Start tag '" + elem + "' is not allowed here" +
		", it must be the end of '" + name + "' tag", getLocator());

	case StreamParser.END:
	    elem = parser.getQName();
	    if (!name.equals(elem)) {
	        throw new ScanException("End tag '" + name + "' expected, but meet '" + 
		    elem + "' here", getLocator());
	    }
	    next();
	    return;

	case StreamParser.CHARS:
	    throw new ScanException("Character data is not allowed here, it must be the end of '" 
	        + name + "' tag", getLocator());

	default:
	    throw new ScanException("End tag '" + name + "' expected", getLocator());
	}
    }

    /**
     * Counts start tags up and end tags down, and text leaves the count alone. Example
     * <a><b></b></a>: levels 1, 2, 1, 0, and the last next() leaves the reader just after </a>.
     */
    public void skipBranch() throws ScanException, IOException {
	if (!atStart()) {
	    throw new IllegalStateException("The reader is not positioned at start tag");
	}
	int level = 0;
	do {
	    if (state == StreamParser.START) {
		level++;
	    } else  if (state == StreamParser.END) {
		level--;
	    }
	    next();
	} while (level > 0);
    }

    /**
     * Neither skips whitespace nor advances; outside WS_COLLAPSE, any non-empty text counts,
     * whitespace included.
     */
    public boolean atChars(int mode) {
	if (state != StreamParser.CHARS) return false;

	String value = strBuf.toString();
	// WS_COLLAPSE collapses whitespace before the emptiness check.
	if (mode == WS_COLLAPSE) {
	    value = EntityReader.collapse(value);
	}
	return value.length() != 0;
    }

    /**
     * The value is taken before next(), since next() resets strBuf for the following event.
     */
    public String takeChars(int mode) throws ScanException, IOException {
	if (state != StreamParser.CHARS) {
	    throw new ScanException("Character data expected", getLocator());
	}
	String value = strBuf.toString();
	// WS_COLLAPSE collapses whitespace, WS_NORMALIZE normalizes it, others keep it.
	if (mode == WS_COLLAPSE) {
	    value = EntityReader.collapse(value);
	} else if (mode == WS_NORMALIZE) {
	    value = EntityReader.normalize(value);
	}
	next();
	return value;
    }

    public boolean atEndOfDocument() throws ScanException {
	return state == StreamParser.END_DOC;
    }

    public void takeEndOfDocument() throws ScanException, IOException {
	if (!atEndOfDocument()) {
	    throw new ScanException("End of document expected", getLocator());
	}
    }

    /**
     * LocatorImpl copies the parser's current position, so the result keeps that position after
     * the reader moves on.
     */
    public Locator getLocator() {
	return new LocatorImpl(parser.getDocumentLocator());
    }
}
