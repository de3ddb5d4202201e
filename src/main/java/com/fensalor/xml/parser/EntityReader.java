package com.fensalor.xml.parser;

import java.io.CharConversionException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;

import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Reads characters from an entity or document.
 *
 * <p>An entity reader reads characters from either an
 * entity or a document, making it especially easy to handle the
 * nesting of entities as encountered while parsing XML documents.
 * It forms part of an entity stack, starting with the document
 * being parsed.  The entity reader can lookahead characters for the
 * benefit of the parser, limited by the size of its buffer.
 * 
 */
final public
class EntityReader
    implements Locator {
    
    private String name;
    private EntityReader next;
    private Parser parser;
    private int version = XML_1_0;
    private InputSource input;
    private Reader reader;
    private char[] buf;
    private int pos;
    private int count;
    private int lineNumber = 1;
    private boolean closed = false;
    private boolean sawSurrogate = false;
    // The following field is used by Parser
    int elementDepth;

    /**
     * With the one consumed character fillBuffer keeps, up to 8192 unread characters can be
     * buffered.
     */
    private static final int BUFFER_SIZE = 8193;
    
    /**
     * XML version for content in this entity.
     */
    static final int XML_1_0 = 0x100;
    /**
     * Checks use version > XML_1_0, so XML_1_1 must stay the larger value.
     */
    static final int XML_1_1 = 0x101;
    
    /** NEL character, as defined by XML 1.1 */
    static final char NEL = '\u0085';
    /** LINE_SEPARATOR character, as defined by XML 1.1 */
    static final char LINE_SEPARATOR = '\u2028';
    
    /**
     * Creates an entity reader using an input source.
     * If the input source has neither a character stream nor a
     * byte stream, its system id is opened as a URL, or as a
     * file path when it is not a valid URL.
     *
     * @param parser the parser reading from this entity
     * @param input the input source for this entity
     * @param name name of this entity
     * @param next the entity reader to push
     * @exception SAXException if there is a recursion.
     * @exception IOException if fails to read the entity.
     */
    EntityReader(Parser parser,
                 InputSource input, String name,
                 EntityReader next)
        throws SAXException, IOException {
        this.parser = parser;
        this.input = input;
        this.name = name;
        // Checked before any stream is opened, so a recursive reference fails without opening the
        // entity.
        checkRecursion(next, name);

        //
        // Get a reader; prefer the character stream when available.
        //
        this.reader = input.getCharacterStream();
        // Precedence is the character stream, then the byte stream (with the source's encoding if
        // set), then the system id.
        if (reader == null) {
            InputStream stream = input.getByteStream();
            
            if (stream == null) {
                URL url;
                String id = input.getSystemId();
                try {
                    url = new URL(id);
                } catch (MalformedURLException ex) {
                    // A system id that is not a URL is taken as a file path. The source's system
                    // id is replaced by the file URL, so locators report that form.
                    url = new File(id).toURL();
                    input.setSystemId(url.toString());
                }
                reader = XmlReader.createReader(url.openStream());

            } else if (input.getEncoding() != null)
                  reader = XmlReader.createReader(stream, input.getEncoding());
            else
                reader = XmlReader.createReader(stream);
        }
        this.buf = new char[BUFFER_SIZE];
        this.next = next;
    }

    /**
     * Internal entity: input and reader stay null, so isInternal() is true and fillBuffer never
     * reads. The given array is the entire content and is used as is.
     */
    EntityReader(Parser parser, char[] buf, String name, EntityReader next)
        throws SAXException, IOException {
        this.parser = parser;
        this.name = name;
        checkRecursion(next, name);
        this.buf = buf;
        // pos starts at 0, so all of buf is unread.
        this.count = buf.length;
        this.next = next;
    }

    private void checkRecursion(EntityReader next, String name)
        throws SAXException {
        if (next == null)
            return;
        // an entity must not already be open further down the stack
        while (next != null) {
            // Readers without a name never match; an empty stack always passes.
            if (next.name != null && next.name.equals(name))
                fatal("DOC-017", name);
            next = next.next;
        }
    }

    /**
     * Closes this entity, and returns the previous entity.
     *
     * @return the previous entity
     * @exception IOException if fails to close the entity.
     */
    public EntityReader pop() throws IOException {
        close();
        return next;
    }

    /**
     * Returns true if this reader is reading an internal entity.
     */
    public boolean isInternal() {
        // Only the char[] constructor leaves input null.
        return input == null;
    }
    
    /**
     * Returns true if this reader is reading the original document.
     *
     * @return true if this reader is reading the document.
     */
    public boolean isDocument() {
        // Only the reader at the bottom of the stack has no next.
        return next == null;
    }

    /**
     * Returns the name of this entity.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the encoding being used to read this entity, or
     * null if unknown. 
     * 
     * @return the encoding being used to read this enttity.
     */
    public String getEncoding() {
        if (reader == null)
            return null;
        if (reader instanceof XmlReader)
            return ((XmlReader)reader).getEncoding();
        if (reader instanceof InputStreamReader)
            return ((InputStreamReader)reader).getEncoding();
        return null;
    }

    /**
     * Returns true if end of input has been reached.
     */
    public boolean isEOF()
        throws SAXException, IOException {
        // Refills first, so true means the input is exhausted, not just the buffer.
        if (pos >= count) {
            fillBuffer();
            if (pos >= count)
                return true;
        }
        return false;
    }

    /**
     * Set the current XML version number determined from XMLDecl
     */
    public void setXmlVersion(String version) {
	// Any version string other than "1.0" selects XML 1.1 rules; null keeps 1.0.
	if (version != null && !version.equals("1.0")) {
	    this.version = XML_1_1;
	} else {
	    this.version = XML_1_0;
	}
    }

    /**
     * Return the current XML version number.  Default is XML 1.0.
     */
    public int getXmlVersion() {
	return version;
    }

    /**
     * Reads a character, reporting an error if the character found is
     * not valid in XML.  XML 1.1 documents use a slightly different set
     * of valid characters, treating NEL (0x85) and LINE SEPARATOR
     * (0x2028) as line ends and excluding the controls 0x7f-0x9f
     * other than NEL.
     *
     * <p>For external entities this translates carriage return
     * and carriage return/linefeed pairs to linefeed and counts lines.
     *
     * <p>Unicode surrogate pairs are accepted; a high surrogate must
     * be followed by a low surrogate.
     *
     * @exception SAXException if an illegal XML character is found
     * @return the next character read
     */
    public char readChar()
        throws SAXException, IOException {
        if (pos >= count) {
            fillBuffer();
            // End of input is an exception here, whereas peekChar and isEOF report it through
            // their return value.
            if (pos >= count)
                throw new EndOfInputException();
        }
	char ch = buf[pos++];
	
	// return valid "normal" characters ASAP -- non-ASCII has
	// to get more careful treatment for Unicode and EOL issues
	if (optimize && ch >= 0x20 && ch <= 0x7e && !sawSurrogate)
	    return ch;

        // After a high surrogate only a low surrogate (0xDC00-0xDFFF) is accepted, otherwise
        // XML-003. The pair is returned one half per call.
        if (sawSurrogate) {
            if (ch >= 0xDC00 && ch <= 0xDFFF)
                sawSurrogate = false;
            else
                fatal("XML-003", Integer.toHexString(ch));
            return ch;
        }
        // A high surrogate is only remembered; its partner is checked on the next call.
        if (ch >= 0xD800 && ch < 0xDC00) {
            sawSurrogate = true;
            return ch;
        }

        if (!isInternal()) {
            // peekChar consumes the LF of a CR LF pair, or in XML 1.1 a NEL after CR, without
            // counting it. The pair counts as one line and yields a single '\n'.
            if (ch == '\r') {
                // translate <CR> to <LF> and skip subsequent <LF>
                if (!peekChar('\n') && version > XML_1_0) {
                    // accept XML 1.1 NEL also
                    peekChar(NEL);
                }
                lineNumber++;
                return '\n';
            } else if (ch == '\n') {
                lineNumber++;
                return '\n';
            } else if (version > XML_1_0 &&
                    (ch == NEL || ch == LINE_SEPARATOR)) {
                lineNumber++;
                return '\n';
            }
        } else {
            // don't check other char values in internal entities
            if (ch == '\r' || ch == '\n')
                return ch;
        }
	if (isValidChar(ch))
	    return ch;
	fatal("XML-002", Integer.toHexString(ch));
	return ch;
    }

    /**
     * Unreads a character that has just been read.  This should only be called
     * when the last operation read a character.  The current character used for
     * line numbering is moved backwards as well.
     */
    public void unreadChar() {
        // fillBuffer keeps only one character before pos, so only the last character read can be
        // unread.
        if (pos == 0)
            throw new InternalError("unreadChar");
        pos--;

        // The flag is cleared so that the pending-surrogate state does not outlive the character
        // stepped back over.
        if (sawSurrogate)
            sawSurrogate = false;
        else if (isInternal())
            /* don't adjust line numbers */
            ;
        else {
            char c = buf [pos];

            // Reverses the line count readChar made for this character.
            if (c == '\n' || c == '\r')
                lineNumber--;
            // accept XML 1.1 docs NEL and line separator char
            else if (version > XML_1_0 && (c == NEL || c == LINE_SEPARATOR))
                lineNumber--;
        }
    }

    /**
     * Consumes the next character if it matches the character
     * passed to this method.
     */
    public boolean peekChar(char ch)
        throws SAXException, IOException {
        if (pos >= count) {
            fillBuffer();
            if (pos >= count)
                return false;
        }
        // Compares raw buffer contents, with no line counting, EOL translation or validity check.
        if (buf[pos] == ch) {
            pos++;
            return true;
        } else
            return false;
    }

    /**
     * Consumes the next character, reporting an error if
     * the next character read isn't that passed to this method.
     */
    public void skipChar(char ch)
        throws SAXException, IOException {
        if (!peekChar(ch))
            fatal("XML-005", Character.valueOf(ch));
    }

    /**
     * Consume whitespace, reporting whether any was consumed.
     * Line ends are counted, with <CR><LF> counted as one.
     */
    public boolean peekSpaces()
    	throws SAXException, IOException {
	char buf [] = this.buf;
	char c;

	// Fast exit when the next buffered character is printable ASCII other than space; nothing is
	// consumed.
	if (optimize && (pos < count)
		&& buf [pos] > 0x20 && buf[pos] <= 0x7e)
            return false;

	boolean internal = isInternal();
	boolean rc = false;
	// A CR is counted only once the next character is seen. A following LF counts the pair once;
	// another CR or any other character counts the CR alone. Example: "<CR><LF><CR>x" adds 2
	// lines.
	boolean sawCR = false;
	
	for (;;) {
	    if (isEOF()) {
		if (!internal && sawCR)
		    lineNumber++;
		break;
	    }
	    // Unlike readChar, this consumes CR without rewriting it; only the line count changes.
	    switch (c = buf [pos++]) {
	    case '\r':
		if (!internal && sawCR)	/* the previous CR ended a line by itself */
		    lineNumber++;
		sawCR = true;
		rc = true;
		continue;
	    case ' ':
	    case '\t':
		if (!internal && sawCR)
		    lineNumber++;
		sawCR = false;
		rc = true;
		continue;
	    case '\n':
		if (!internal)
		    lineNumber++;
		sawCR = false;
		rc = true;
		continue;
	    default:
		// accept XML 1.1 NEL and line separator char
		if (version > XML_1_0 &&
		        (c == NEL || c == LINE_SEPARATOR)) {
		    if (!internal)
		        lineNumber++;
	            sawCR = false;
		    rc = true;
		    continue;
		}
	    }
	    // The non-space character is left for the caller.
	    pos--;
            if (!internal && sawCR)
		lineNumber++;
	    break;
	}
	return rc;
    }

    /**
     * Consumes whitespace, reporting an error if no whitespace
     * was consumed.
     */
    public void skipSpaces()
        throws SAXException, IOException {
        if (!peekSpaces())
            fatal("XML-006");
    }

    /**
     * If the @a text is matched, consumes it, otherwise consumes
     * nothing but returns false.  A last character of @a text that
     * is CR or LF is counted as a line end, so that unreadChar can
     * step back over it.
     * @param text the string to be checked.
     * @return true if the @a text is matched.
     */
    public boolean peek(final String text) 
        throws SAXException, IOException {
        final char buf[] = this.buf;
        final int len = text.length();
        int x;

        if (count - pos < len)
            fillBuffer();
        if (pos >= count)
            return false;

        for (x = 0; x < len && pos + x < count; x++)
            if (buf[pos + x] != text.charAt(x))
                return false;
        // The buffer ended mid-match. Text longer than the buffer can never be matched, hence
        // XML-011; otherwise the buffer is refilled and the match retried. Each refill either adds
        // data or closes the reader, after which peek returns false.
        if (x < len) {
            // Special case: cannot lookahead as many as requested chars.
            // Try filling the buffer one more time, then recursively call.
            if (reader != null && !closed) {
                // If 'len' is more than the buffer size, it cannot be looked-up
		if (len > buf.length)
		    fatal("XML-011", String.valueOf(buf.length));
		fillBuffer();
		return peek(text);
            }
            return false;
        }

        // Only a full match moves pos. Only a final CR or LF is counted.
        pos += len;
        if (!isInternal() && (text.charAt(len - 1) == '\n' || text.charAt(len - 1) == '\r'))
            lineNumber++;
        return true;
    }

    /**
     * Consumes the next several characters, passed as a string.
     * This assumes the last character is not an EOL marker.
     */
    public void skip(String text)
        throws SAXException, IOException {
        if (!peek(text))
            fatal("XML-005", text);
    }

    /**
     * Reads and returns a quoted string.  Entity refs are passed
     * through in textual form to be fixed up by the caller.
     */
    public String scanQuotedString()
        throws IOException, SAXException {
        char		quote;
        int		startLine;

        if ((quote = readChar()) != '\'' && quote != '"')
            fatal("XML-007");
        // Line of the opening quote, used for the XML-008 report if input ends before the closing
        // quote.
        startLine = getLineNumber();

        SBuf buf = new SBuf();
        try {
            char c;
            for (;;) {
                if ((c = readChar()) == quote)
                    break;
                buf.append(c);
            }
        } catch (EndOfInputException e) {
            fatal("XML-008", Integer.valueOf(startLine));
        }
        return buf.toString();
    }

    /**
     * Optimized version of quoted string scanner, to avoid method
     * calls for most characters.  This handles strings of printable
     * characters that don't need translation of any EOLs or
     * entity references.
     *
     * <p>Otherwise it returns false without consuming the value,
     * and the caller will need to invoke the conventional method
     * to scan the quoted string.
     *
     * <p>This correctly handles both varieties of quote marks.
     */
    public boolean scanAttValue(SBuf buf)
        throws IOException, SAXException {
        if (!optimize)
            return false;

        char quote, c, b[];
        int i;

        // Fill buffer if needed, then use it
        if (pos >= count) {
            fillBuffer();
            if (pos >= count)
                return false;
        }
        b = this.buf;
        if ((quote = b [pos]) != '\'' && quote != '"')
            fatal("DOC-007");

        // buf is cleared even when false is returned. pos is unchanged, so the caller's rescan
        // starts at the quote.
        buf.clear();
        // Works only inside the current buffer. Reaching count without the closing quote returns
        // false and leaves the whole value to the conventional scanner.
        for (i = pos + 1; i < count; i++) {
            switch (c = b [i]) {

            // Characters outside printable ASCII and 0xa0-0xd7ff fall into the '\r' case and
            // return false.
            default:
                if ((c >= ' ' && c <= '~')
                        || (c >= 0xa0 && c <= 0xd7ff))
                    break;
                // characters left to the conventional scanner
            case '\r':
            case '\n':
            case '&':
                return false;
            case '<':
                // expeditiously abort non-well-formed input
                fatal("DOC-008", "<");
                continue;

            case '\t':
            case ' ':
                // Each tab or space is stored as one space.
                c = ' ';
                break;

            case '\'':
            case '"':
                // The other kind of quote is kept as data.
                if (c != quote)
                    break;
                pos = i + 1;
		return true;
            }
	    buf.append(c);
        }
        return false;
    }
    
    /**
     * Reads the next character if it is a name character.
     *
     * @return the character read, or 0 if the next character is not
     * a name character or there is no more input.
     */
    public char readNameChar()
	throws IOException, SAXException {
        // 0 means "no name character"; charFlags[0] is empty, so 0 can never be a real result.
        char c;
        
        if (pos >= count)
            fillBuffer();
        if (pos < count) {
            if (isNameChar(c = buf[pos++]))
                return c;
            --pos;
        }
        return 0;
    }

    /**
     * Reads a document or defined data object name; returns it, else
     * returns null.  The name returned is a passed-in string that is
     * canonicalized using the string pool object passed in.
     * @param pool the string pool.
     */
    public String scanName(StringPool pool)
        throws SAXException, IOException {
        if (pos >= count) {
            fillBuffer();
            if (pos >= count)
                return null;
        }
        if (!isInitialNameChar(buf[pos]))
            return null;
        return scanNameString(pool);
    }

    /**
     * Reads a name token; returns it, else
     * returns null.  The name returned is a passed-in string that is
     * canonicalized using the string pool object passed in.
     * @param pool the string pool.
     */
    public String scanNmtoken(StringPool pool)
        throws SAXException, IOException {
        if (pos >= count) {
            fillBuffer();
            if (pos >= count)
            return null;
        }
        if (!isNameChar(buf[pos]))
            return null;
        return scanNameString(pool);
    }

    /**
     * This does the bulk of the work for scanName() and scanNmtoken(),
     * with (for reasons of speed) no separate validation outside this method.
     */
    private String scanNameString(StringPool pool)
        throws SAXException, IOException {
        char []buf = this.buf;
        // The caller already checked the first character, so scanning starts at pos + 1.
        int len = 1;

        // Fast prescan over ASCII letters and '-' inside the current buffer. It sets len to the
        // count before the first other character. If it runs off the buffer end, len stays 1 and
        // the loop below re-checks from pos + 1.
        if (optimize) {
            for (int i = pos + 1; i < count; i++) {
                char c = buf[i];

                if ((c >= 'a' && c <= 'z')
                        || (c >= 'A' && c <= 'Z')
                        || c == '-')
                    continue;
                len = i - pos;
                break;
            }
        }

        for (;;) {
            // Offsets are relative to pos, and fillBuffer moves pos together with the unread text,
            // so pos + len stays on the same character across a refill.
            if (pos + len >= count) {
                fillBuffer();
                if (pos + len >= count)
		    break;
            }
            if (!isNameChar(buf[pos + len]))
                break;
            len++;
        }

        String s = pool.get(buf, pos, len);
        pos += len;
        return s;
    }

    /**
     * Reads a qualified name and returns it canonicalized through the
     * string pool provided, or returns null if no name starts here.
     * A leading colon, more than one colon, or a colon not followed by
     * a letter or underscore is reported as a fatal error.
     * 
     * @param pool the string pool.
     * @exception SAXException if the name is not a valid qualified name.
     * @exception IOException if fails to read.
     */
    public String scanQName(StringPool pool)
        throws SAXException, IOException {
        char []b = buf;
        char fc, nc;

        if (pos >= count) {
            fillBuffer();
            if (pos >= count)
                return null;
        }
        // A leading colon is fatal here, unlike scanName, where isInitialNameChar accepts ':'.
        if ((fc = b[pos]) == ':')
            fatal("NS-001");
        if (!isLetter(fc) && fc != '_')
            return null;

        int len = 0;
        // digit: a colon was just seen, so a letter or '_' must follow
        boolean colon = false, digit = false;
        boolean tryAgain = true;

        while (tryAgain) {
            tryAgain = false;
            if (optimize) {
                for (int i = pos + 1; i < count; i++) {
                    char c = b[i];

                    // len is incremented before the test, so it ends as i - pos. The character
                    // that stops this loop is not counted and is examined again by the general
                    // loop below.
                    len++;
                    if (c == ':') {
                        if (colon)
                            fatal("NS-002");
                        colon = digit = true;
                        // A colon in the last buffered slot cannot be checked against what
                        // follows. The buffer is refilled and the prescan restarts from the new
                        // pos, with len and both flags reset.
                        if (i == count - 1 && !closed) {
                        	// colon being last char is an error but
                        	// retry the loop before reporting error
                            fillBuffer();
                            if (pos >= count)
                                return null;
                            len = 0;
                            colon = digit = false;
                            tryAgain = true;
                            break;
                        }
                    } else {
                        if (!((c >= 'A' && c <= 'Z')
                                || (c >= 'a' && c <= 'z'))) {
                            break;
                        }
                        digit = false;
                    }
                }
            }
        }
        // With optimize off, or nothing after pos, len is still 0. The first character was already
        // checked as a letter or '_', so scanning resumes after it.
        if (len == 0)
            len = 1;
        for (;;) {
            if (pos + len >= count) {
                fillBuffer();
                if (pos + len >= count)
                    break;
            }
            nc = b[pos + len];

            // A second colon anywhere is NS-002. After a colon the next character must be a letter
            // or '_', otherwise NS-003.
            if (nc == ':') {
                if (colon)
                    fatal("NS-002");
                colon = digit = true;
            } else if (digit) {
                if (!isLetter(nc) && nc != '_')
                    fatal("NS-003");
                digit = false;
            } else if (!isNameChar(nc))
                break;
            len++;
        }

        String s = pool.get(buf, pos, len);
        pos += len;
        return s;
    }

    /**
     * Reports character data to the parser up to the next markup
     * ('<' or '&') or, in a CDATA section, up to "]]>".
     *
     * <p>Returns true when such a terminator is reached and false
     * when the input is exhausted.  The @a ws flag tells whether
     * the data reported so far is whitespace only.
     *
     * <p>In external entities line breaking characters (such as
     * <CR> and <CR><LF>) are normalized to <LF>.  In internal
     * entities it presumes that a buffer has text appropriately
     * normalized.
     */
    public boolean scanCharData(boolean ws, boolean cdata)
	throws SAXException, IOException {
	char b [] = buf;
	boolean internal = isInternal();
        int i = pos, s = pos;
        char c;


	// The fast scan only reads the buffer and never changes it. It leaves at the first character
	// it does not handle, with s still at pos, so the general loop reports the whole run in one
	// call.
	if (optimize && !cdata) {
	    // fast scan over printable ASCII and BMP text below the
	    // surrogates, stopping at anything needing closer treatment
	    for ( ; i < count; i++) {
		c = b[i];
		if (c >= 0x20  && c <= 0x7e) {
		    switch (c) {
		    case ' ':
		    	continue;
		    case '<':
		    case '&':
		        if (i > pos)
		            parser.characters(b, s, i - s, ws);
		        pos = i;
		        return true;
		    // ']' leaves the switch and then fails the range test below, which hands it to the
		    // general loop's "]]>" check.
		    case ']':	// CDATA end scanner would cause grief
		        break;
		    default:
		        ws = false;
		        continue;
		    }
		}
                // Tabs, line ends, controls, 0x7f-0x9f and anything at or above the surrogates end
                // the fast scan at i.
                if (c < 0xa0 || c > 0xd7ff)
                    break;
                ws = false;
	    }
        }

        for (;;) {
	    if (i >= count) {
		// flush pending text and refill the buffer
		parser.characters(b, s, i - s, ws);
		pos = i;
		fillBuffer();
		s = pos;
		if (pos >= count)
		    return false;
		i = pos;
	    }
            c = b[i];
	    // Line ends are rewritten only in external entities. An internal entity's buffer, which
	    // may be the array passed to the constructor, is never written by this method.
	    if (internal)
	    	/* don't adjust line endings in internal buffer */;
	    else if (c == '\n') {
                lineNumber++;
                i++;
                continue;
            } else if (version > XML_1_0 &&
                    (c == NEL || c == LINE_SEPARATOR)) {
                lineNumber++;
                // NEL and LINE SEPARATOR are overwritten in place with LF, so the reported text
                // carries LF.
                b[i++] = '\n';
                continue;
            } else if (c == '\r') {
                // The CR is overwritten with LF. When an LF follows, the text up to and including
                // the new LF is reported and s skips past the original LF, so "a<CR><LF>b" reaches
                // the parser as "a<LF>" and then "b".
                if (i + 1 < count) {
                    lineNumber++;
                    b[i++] = '\n';
                    if (b[i] == '\n'
                            || (version > XML_1_0 && b[i] == NEL)) {
                        parser.characters(b, s, i - s, ws);
                        i++;
                        s = i;
                    }
                } else if (reader != null && !closed) {
                    parser.characters(b, s, i - s, ws);
                    pos = i;
                    fillBuffer(); 
                    i = pos; s = pos;
                } else {
                    // last character of the entity
                    lineNumber++;
                    b[i++] = '\n';
                }
                continue;
	    }
	    
	    // In external entities CR and LF were handled above, so here they occur only in internal
	    // entities. Whitespace leaves ws unchanged; anything else clears it.
	    switch (c) {
	    default:
		ws = false;
		break;
	    case '\t':
	    case ' ':
	    case '\r':
	    case '\n':
		i++;
		continue;
	    case '<':
	    case '&':
		// termination passes ending offset back
		if (cdata) {
		    ws = false;
		    break;
		}
		if (i > s)
		    parser.characters(b, s, i - s, ws);
		pos = i;
		return true;
	    case ']':
		// "]]>" may only end a CDATA section
		if (i + 2 < count) {
		    if (b[i + 1] == ']' && b[i + 2] == '>') {
		        if (cdata) {
		            parser.characters(b, s, i - s, ws);
		            pos = i + 3;
		            return true;
		        }
		        fatal("DOC-025");
		    } else
		        i++;
		    continue;
		}
		if (reader != null && !closed) {
		    parser.characters(b, s, i - s, ws);
		    pos = i;
		    fillBuffer(); 
		    i = pos; s = pos;
		    continue;
		}
		// no more input to look ahead into
		i++;
		continue;
	    }

	    // a surrogate must start a pair followed by a low surrogate
	    if (c >= 0xd800 && c <= 0xdfff) {
		// A pair split across the buffer end is reported up to its first half, then refilled so
		// that both halves are buffered. If the input ends after the first half, XML-003 is
		// reported.
		if (i + 1 >= count) {
		    parser.characters(b, s, i - s, ws);
		    pos = i;
		    fillBuffer(); 
		    i = pos; s = pos;
		    if (i + 1 >= count)
			fatal("XML-003", Integer.toHexString(c));
		}
		if (b[i+1] < 0xdc00 || b[i+1] > 0xdfff)
		    fatal("XML-004", Integer.toHexString(c),
		    	Integer.toHexString(b[i]));
		// Both halves are accepted together; isValidChar is not applied to them.
		i += 2;
		continue;
	    }

	    // check for invalid characters
	    if (isValidChar(c))
		i++;
	    else
		fatal("XML-002", Integer.toHexString(c));
	}
    }
	

    /**
     * Returns true if the character is one allowed in an XML document
     * of the current XML version.
     *
     * @param ch the character to be checked
     * @return true if the character is valid in XML.
     */
    public boolean isValidChar(final int ch) {
	// Takes an int, so supplementary code points up to 0x10FFFF can be tested. The scanners here
	// pass single char values.
	if (version == XML_1_0) {
	    return (ch >= 0x20 && ch <= 0xd7ff)
		    || ch == 0x9 || ch == 0xa || ch == 0xd
		    || (ch >= 0xe000  && ch <= 0xfffd)
		    || (ch >= 0x10000  && ch <= 0x10ffff);
	} else {
	    // XML 1.1 drops 0x7f-0x9f except NEL (0x85).
	    return (ch >= 0x20 && ch <= 0x7e)
		    || (ch >= 0xa0 && ch <= 0xd7ff)
		    || ch == 0x9 || ch == 0xa || ch == 0xd || ch == 0x85
		    || (ch >= 0xe000  && ch <= 0xfffd)
		    || (ch >= 0x10000  && ch <= 0x10ffff);
        }
    }


    /**
     * Returns true if the character may be given by a character
     * reference in a document of the current XML version.
     * 
     * @param ch the character to be checked
     * @return true if the encoded character is allowed in an XML document.
     */
    public boolean isValidCharRef(final int ch) {
	if (version == XML_1_0) {
	    return (ch >= 0x20 && ch <= 0xd7ff)
		    || ch == 0x9 || ch == 0xa || ch == 0xd
		    || (ch >= 0xe000  && ch <= 0xfffd)
		    || (ch >= 0x10000  && ch <= 0x10ffff);
        } else {
	    // XML 1.1 also allows the controls 0x01-0x1f when given by reference.
	    return (ch >= 0x01 && ch <= 0xd7ff)
		    || (ch >= 0xe000 && ch <= 0xfffd)
		    || (ch >= 0x10000 && ch <= 0x10ffff);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    ////// Methods for normalizing characters data, strings, etc, //////
    ////// as called for by the XML and schema processing specs. ////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Collapses whitespace in the string as required by XML or schema ID
     * and IDREF components, CDATA enumeration tokens, NMTOKENS components,
     * and ANY string enumeration value.
     *
     * @param str the string to be normalized.
     */
    public static String collapse(String str) {
	/*
	**			Algorithm
	**  - leading and trailing whitespace is stripped
	**  - each run of interior whitespace is mapped to a single space
	*/
	SBuf sb = null;
	int len;
	
	// first pass (shortcut returns)
	str = str.trim();
	len = str.length();
	// A copy is made only when the output differs from str; a single ' ' between words is left
	// alone. Example: "a  b\tc" becomes "a b c", while "a b c" is returned unchanged.
	for (int i = 0; i < len; i++) {
	    char c = str.charAt(i);

	    // whitespace characters are collapsed
	    if (isSpace(c)) {
		int mark = i;
		for (++i; i < len; i++) {
		    char d = str.charAt (i);
		    if (!isSpace(d))
			break;
		}
		if ((i - mark) > 1 || c != ' ') {
		    if (sb == null) {
			sb = new SBuf(len);
			sb.append(str, 0, mark);
		    }
		}
		if (sb != null)
		    sb.append(' ');
		// The inner loop stopped on the next non-space; stepping back lets the outer loop handle
		// it.
		i--;
	    }
	    // other characters (including illegal ones!) are kept as
	    // such, whereas processing state is initialized as needed
	    else if (sb != null)
		sb.append(c);
	}
	    
	return (sb != null) ? sb.toString() : str;
    }


    /**
     * Normalizes whitespace in the string as required by XML or schema CDATA
     * components and enumerations and as recommended for most other XML
     * attribute values.  Converts each <TAB>, <LF>, and <CR> to <SP>.
     *
     * @param s the string to be normalized.
     */
    public static String normalize(String s) {
        SBuf sb = null;
        int len = s.length();
        boolean copy = false;
        
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);

            // Each tab, CR or LF becomes one space with no collapsing, so "a<CR><LF>b" gives "a
            // b". No copy is made when none occurs.
            if (isSpace(c) && c != ' ') {
                if (!copy) {
                    copy = true;
                    sb = new SBuf(len);
                    sb.append(s, 0, i);
                }
                c = ' ';
            }
            if (copy)
                sb.append(c);
        }

        return copy ? sb.toString() : s;
    }


    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    ////// Methods for accessing this reader's locator, including ////
    ////// finding the locator of the nearest external entity ////
    ////// or document reader. ////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Returns the "locator" providing information about this or an
     * underlying reader.
     */
    public Locator getLocator() {
        EntityReader loc = this;
        // Internal entities have no input source, so position information comes from the nearest
        // external entity or document below on the stack. If none is found, this reader is
        // returned.
        while (loc != null && loc.input == null)
            loc = loc.next;
        return (loc != null) ? loc : this;
    }

    /**
     * Returns the public ID of the nearest external entity.
     */
    @Override
    public String getPublicId() {
        Locator loc = getLocator();
        // loc is this when this reader is that nearest external one, and it answers from its own
        // fields.
        if (loc == this)
            return input.getPublicId();
        else
            return loc.getPublicId();
    }

    /**
     * Returns the system (URI) ID of the nearest external entity.
     */
    @Override
    public String getSystemId() {
        Locator loc = getLocator();
        if (loc == this)
            return input.getSystemId();
        else
            return loc.getSystemId();
    }

    /**
     * Returns the current line number, using 1 as the first line.
     */
    @Override
    public int getLineNumber() {
        Locator loc = getLocator();
        if (loc == this)
            return lineNumber;
        else
            return loc.getLineNumber();
    }

    /**
     * Returns the column number of the current line, always -1.
     */
    @Override
    public int getColumnNumber() {
        // -1 is the SAX Locator value for an unknown column.
        return -1;
    }


    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    ////// Private methods to handle I/O and error reporting. //////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Reads characters to refill the buffer, dropping previously
     * consumed data as appropriate.  One already consumed character
     * is kept so that it can still be unread.
     */
    private void fillBuffer()
        throws IOException, SAXException {
        // Internal entities have no reader, so their buffer is never refilled.
        if (reader == null || closed)
            return;
        // Keeps the last consumed character in front of the new data so that unreadChar still
        // works after a refill. Example: with pos 8193 and count 8193, pos drops to 8192 and that
        // character moves to index 0. Up to 8192 new characters are then read after it, and pos
        // returns to 1.
        boolean backspace = count > 0 && pos > 0;
        if (backspace)
            pos--;
        int save = count - pos;
        // Everything from pos onward keeps its order and moves to the front. Code that holds an
        // offset relative to pos, such as pos + len, therefore still points at the same character
        // after the refill.
        System.arraycopy(buf, pos, buf, 0, save);
        pos = 0;
        count = save;
        try {
            save = buf.length - save;
            save = reader.read(buf, count, save);
        } catch (CharConversionException ex) {
	    fatal("XML-012", ex.getMessage());
        }
        // A read that returns zero or -1 closes the reader. From then on closed is true and every
        // later fillBuffer returns at once, so callers detect the end by re-checking pos against
        // count.
        if (save > 0)
            count += save;
        else
            close();
        if (backspace)
            pos++;
    }

    /**
     * Closes the underlying reader
     */
    public void close() {
        try {
            // An IOException from close is ignored.
            if (reader != null && !closed)
                reader.close();
            closed = true;
        } catch (IOException x) {
        }
    }

    /**
     * Report an error to the content handler.
     */
    private void error(String s)
    	throws SAXException {
    	parser.error(s);
    }

    /**
     * Report an error to the content handler.
     */
    private void error(String s, Object ... args)
    	throws SAXException {
    	parser.error(s, args);
    }

    /**
     * Fail with a "fatal" error.
     */
    private void fatal(String s)
    	throws SAXException {
    	parser.fatal(s);
    }

    /**
     * Fail with a "fatal" error.
     */
    private void fatal(String s, Object ... args)
    	throws SAXException {
    	parser.fatal(s, args);
    }


    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////
    ////// Static utility methods, masquerading as macros and functions. //////
    ///////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////

    private static final boolean optimize = "true".equalsIgnoreCase ( // default is optimized
		System.getProperty ("com.fensalor.xml.parser.EntityReader.optimize",
				    "true") );

    /*
     * set up character flag masks and internal routines to handle
     * these tedious chores for us ...
     */
    private static final byte CF_BASE_CHAR = 1;
    private static final byte CF_IDEOGRAPHIC = 2;
    private static final byte CF_COMBINING_CHAR = 4;
    private static final byte CF_DIGIT = 8;
    private static final byte CF_EXTENDER = 16;
    private static final byte CF_NAME_CHAR_X = 32;

    private static final byte CF_LETTER
	= CF_BASE_CHAR | CF_IDEOGRAPHIC;
    private static final byte CF_NAME_CHAR
	= CF_BASE_CHAR | CF_IDEOGRAPHIC | CF_COMBINING_CHAR
	    | CF_DIGIT | CF_EXTENDER | CF_NAME_CHAR_X;

    private static final byte charFlags [];
    private static char BaseChar [] = {
	(char) 0x0041, (char) 0x005A,
    	(char) 0x0061, (char) 0x007A,
    	(char) 0x00C0, (char) 0x00D6,
    	(char) 0x00D8, (char) 0x00F6,
    	(char) 0x00F8, (char) 0x00FF,
    	(char) 0x0100, (char) 0x0131,
    	(char) 0x0134, (char) 0x013E,
    	(char) 0x0141, (char) 0x0148,
    	(char) 0x014A, (char) 0x017E,
    	(char) 0x0180, (char) 0x01C3,
    	(char) 0x01CD, (char) 0x01F0,
    	(char) 0x01F4, (char) 0x01F5,
    	(char) 0x01FA, (char) 0x0217,
    	(char) 0x0250, (char) 0x02A8,
    	(char) 0x02BB, (char) 0x02C1,
    	(char) 0x0386, (char) 0x0386,
    	(char) 0x0388, (char) 0x038A,
    	(char) 0x038C, (char) 0x038C,
    	(char) 0x038E, (char) 0x03A1,
    	(char) 0x03A3, (char) 0x03CE,
    	(char) 0x03D0, (char) 0x03D6,
    	(char) 0x03DA, (char) 0x03DA,
    	(char) 0x03DC, (char) 0x03DC,
    	(char) 0x03DE, (char) 0x03DE,
    	(char) 0x03E0, (char) 0x03E0,
    	(char) 0x03E2, (char) 0x03F3,
    	(char) 0x0401, (char) 0x040C,
    	(char) 0x040E, (char) 0x044F,
    	(char) 0x0451, (char) 0x045C,
    	(char) 0x045E, (char) 0x0481,
    	(char) 0x0490, (char) 0x04C4,
    	(char) 0x04C7, (char) 0x04C8,
    	(char) 0x04CB, (char) 0x04CC,
    	(char) 0x04D0, (char) 0x04EB,
    	(char) 0x04EE, (char) 0x04F5,
    	(char) 0x04F8, (char) 0x04F9,
    	(char) 0x0531, (char) 0x0556,
    	(char) 0x0559, (char) 0x0559,
    	(char) 0x0561, (char) 0x0586,
    	(char) 0x05D0, (char) 0x05EA,
    	(char) 0x05F0, (char) 0x05F2,
    	(char) 0x0621, (char) 0x063A,
    	(char) 0x0641, (char) 0x064A,
    	(char) 0x0671, (char) 0x06B7,
    	(char) 0x06BA, (char) 0x06BE,
    	(char) 0x06C0, (char) 0x06CE,
    	(char) 0x06D0, (char) 0x06D3,
    	(char) 0x06D5, (char) 0x06D5,
    	(char) 0x06E5, (char) 0x06E6,
    	(char) 0x0905, (char) 0x0939,
    	(char) 0x093D, (char) 0x093D,
    	(char) 0x0958, (char) 0x0961,
    	(char) 0x0985, (char) 0x098C,
    	(char) 0x098F, (char) 0x0990,
    	(char) 0x0993, (char) 0x09A8,
    	(char) 0x09AA, (char) 0x09B0,
    	(char) 0x09B2, (char) 0x09B2,
    	(char) 0x09B6, (char) 0x09B9,
    	(char) 0x09DC, (char) 0x09DD,
    	(char) 0x09DF, (char) 0x09E1,
    	(char) 0x09F0, (char) 0x09F1,
    	(char) 0x0A05, (char) 0x0A0A,
    	(char) 0x0A0F, (char) 0x0A10,
    	(char) 0x0A13, (char) 0x0A28,
    	(char) 0x0A2A, (char) 0x0A30,
    	(char) 0x0A32, (char) 0x0A33,
    	(char) 0x0A35, (char) 0x0A36,
    	(char) 0x0A38, (char) 0x0A39,
    	(char) 0x0A59, (char) 0x0A5C,
    	(char) 0x0A5E, (char) 0x0A5E,
    	(char) 0x0A72, (char) 0x0A74,
    	(char) 0x0A85, (char) 0x0A8B,
    	(char) 0x0A8D, (char) 0x0A8D,
    	(char) 0x0A8F, (char) 0x0A91,
    	(char) 0x0A93, (char) 0x0AA8,
    	(char) 0x0AAA, (char) 0x0AB0,
    	(char) 0x0AB2, (char) 0x0AB3,
    	(char) 0x0AB5, (char) 0x0AB9,
    	(char) 0x0ABD, (char) 0x0ABD,
    	(char) 0x0AE0, (char) 0x0AE0,
    	(char) 0x0B05, (char) 0x0B0C,
    	(char) 0x0B0F, (char) 0x0B10,
    	(char) 0x0B13, (char) 0x0B28,
    	(char) 0x0B2A, (char) 0x0B30,
    	(char) 0x0B32, (char) 0x0B33,
    	(char) 0x0B36, (char) 0x0B39,
    	(char) 0x0B3D, (char) 0x0B3D,
    	(char) 0x0B5C, (char) 0x0B5D,
    	(char) 0x0B5F, (char) 0x0B61,
    	(char) 0x0B85, (char) 0x0B8A,
    	(char) 0x0B8E, (char) 0x0B90,
    	(char) 0x0B92, (char) 0x0B95,
    	(char) 0x0B99, (char) 0x0B9A,
    	(char) 0x0B9C, (char) 0x0B9C,
    	(char) 0x0B9E, (char) 0x0B9F,
    	(char) 0x0BA3, (char) 0x0BA4,
    	(char) 0x0BA8, (char) 0x0BAA,
    	(char) 0x0BAE, (char) 0x0BB5,
    	(char) 0x0BB7, (char) 0x0BB9,
    	(char) 0x0C05, (char) 0x0C0C,
    	(char) 0x0C0E, (char) 0x0C10,
    	(char) 0x0C12, (char) 0x0C28,
    	(char) 0x0C2A, (char) 0x0C33,
    	(char) 0x0C35, (char) 0x0C39,
    	(char) 0x0C60, (char) 0x0C61,
    	(char) 0x0C85, (char) 0x0C8C,
    	(char) 0x0C8E, (char) 0x0C90,
    	(char) 0x0C92, (char) 0x0CA8,
    	(char) 0x0CAA, (char) 0x0CB3,
    	(char) 0x0CB5, (char) 0x0CB9,
    	(char) 0x0CDE, (char) 0x0CDE,
    	(char) 0x0CE0, (char) 0x0CE1,
    	(char) 0x0D05, (char) 0x0D0C,
    	(char) 0x0D0E, (char) 0x0D10,
    	(char) 0x0D12, (char) 0x0D28,
    	(char) 0x0D2A, (char) 0x0D39,
    	(char) 0x0D60, (char) 0x0D61,
    	(char) 0x0E01, (char) 0x0E2E,
    	(char) 0x0E30, (char) 0x0E30,
    	(char) 0x0E32, (char) 0x0E33,
    	(char) 0x0E40, (char) 0x0E45,
    	(char) 0x0E81, (char) 0x0E82,
    	(char) 0x0E84, (char) 0x0E84,
    	(char) 0x0E87, (char) 0x0E88,
    	(char) 0x0E8A, (char) 0x0E8A,
    	(char) 0x0E8D, (char) 0x0E8D,
    	(char) 0x0E94, (char) 0x0E97,
    	(char) 0x0E99, (char) 0x0E9F,
    	(char) 0x0EA1, (char) 0x0EA3,
    	(char) 0x0EA5, (char) 0x0EA5,
    	(char) 0x0EA7, (char) 0x0EA7,
    	(char) 0x0EAA, (char) 0x0EAB,
    	(char) 0x0EAD, (char) 0x0EAE,
    	(char) 0x0EB0, (char) 0x0EB0,
    	(char) 0x0EB2, (char) 0x0EB3,
    	(char) 0x0EBD, (char) 0x0EBD,
    	(char) 0x0EC0, (char) 0x0EC4,
    	(char) 0x0F40, (char) 0x0F47,
    	(char) 0x0F49, (char) 0x0F69,
    	(char) 0x10A0, (char) 0x10C5,
    	(char) 0x10D0, (char) 0x10F6,
    	(char) 0x1100, (char) 0x1100,
    	(char) 0x1102, (char) 0x1103,
    	(char) 0x1105, (char) 0x1107,
    	(char) 0x1109, (char) 0x1109,
    	(char) 0x110B, (char) 0x110C,
    	(char) 0x110E, (char) 0x1112,
    	(char) 0x113C, (char) 0x113C,
    	(char) 0x113E, (char) 0x113E,
    	(char) 0x1140, (char) 0x1140,
    	(char) 0x114C, (char) 0x114C,
    	(char) 0x114E, (char) 0x114E,
    	(char) 0x1150, (char) 0x1150,
    	(char) 0x1154, (char) 0x1155,
    	(char) 0x1159, (char) 0x1159,
    	(char) 0x115F, (char) 0x1161,
    	(char) 0x1163, (char) 0x1163,
    	(char) 0x1165, (char) 0x1165,
    	(char) 0x1167, (char) 0x1167,
    	(char) 0x1169, (char) 0x1169,
    	(char) 0x116D, (char) 0x116E,
    	(char) 0x1172, (char) 0x1173,
    	(char) 0x1175, (char) 0x1175,
    	(char) 0x119E, (char) 0x119E,
    	(char) 0x11A8, (char) 0x11A8,
    	(char) 0x11AB, (char) 0x11AB,
    	(char) 0x11AE, (char) 0x11AF,
    	(char) 0x11B7, (char) 0x11B8,
    	(char) 0x11BA, (char) 0x11BA,
    	(char) 0x11BC, (char) 0x11C2,
    	(char) 0x11EB, (char) 0x11EB,
    	(char) 0x11F0, (char) 0x11F0,
    	(char) 0x11F9, (char) 0x11F9,
    	(char) 0x1E00, (char) 0x1E9B,
    	(char) 0x1EA0, (char) 0x1EF9,
    	(char) 0x1F00, (char) 0x1F15,
    	(char) 0x1F18, (char) 0x1F1D,
    	(char) 0x1F20, (char) 0x1F45,
    	(char) 0x1F48, (char) 0x1F4D,
    	(char) 0x1F50, (char) 0x1F57,
    	(char) 0x1F59, (char) 0x1F59,
    	(char) 0x1F5B, (char) 0x1F5B,
    	(char) 0x1F5D, (char) 0x1F5D,
    	(char) 0x1F5F, (char) 0x1F7D,
    	(char) 0x1F80, (char) 0x1FB4,
    	(char) 0x1FB6, (char) 0x1FBC,
    	(char) 0x1FBE, (char) 0x1FBE,
    	(char) 0x1FC2, (char) 0x1FC4,
    	(char) 0x1FC6, (char) 0x1FCC,
    	(char) 0x1FD0, (char) 0x1FD3,
    	(char) 0x1FD6, (char) 0x1FDB,
    	(char) 0x1FE0, (char) 0x1FEC,
    	(char) 0x1FF2, (char) 0x1FF4,
    	(char) 0x1FF6, (char) 0x1FFC,
    	(char) 0x2126, (char) 0x2126,
    	(char) 0x212A, (char) 0x212B,
    	(char) 0x212E, (char) 0x212E,
    	(char) 0x2180, (char) 0x2182,
    	(char) 0x3041, (char) 0x3094,
    	(char) 0x30A1, (char) 0x30FA,
    	(char) 0x3105, (char) 0x312C,
    	(char) 0xAC00, (char) 0xD7A3,
    };
    
    private static final char Ideographic [] = {
	(char) 0x4E00, (char) 0x9FA5,
	(char) 0x3007, (char) 0x3007,
	(char) 0x3021, (char) 0x3029,
    };

    private static final char CombiningChar [] = {
	(char) 0x0300, (char) 0x0345,
	(char) 0x0360, (char) 0x0361,
	(char) 0x0483, (char) 0x0486,
	(char) 0x0591, (char) 0x05A1,
	(char) 0x05A3, (char) 0x05B9,
	(char) 0x05BB, (char) 0x05BD,
	(char) 0x05BF, (char) 0x05BF,
	(char) 0x05C1, (char) 0x05C2,
	(char) 0x05C4, (char) 0x05C4,
	(char) 0x064B, (char) 0x0652,
	(char) 0x0670, (char) 0x0670,
	(char) 0x06D6, (char) 0x06DC,
	(char) 0x06DD, (char) 0x06DF,
	(char) 0x06E0, (char) 0x06E4,
	(char) 0x06E7, (char) 0x06E8,
	(char) 0x06EA, (char) 0x06ED,
	(char) 0x0901, (char) 0x0903,
	(char) 0x093C, (char) 0x093C,
	(char) 0x093E, (char) 0x094C,
	(char) 0x094D, (char) 0x094D,
	(char) 0x0951, (char) 0x0954,
	(char) 0x0962, (char) 0x0963,
	(char) 0x0981, (char) 0x0983,
	(char) 0x09BC, (char) 0x09BC,
	(char) 0x09BE, (char) 0x09BF,
	(char) 0x09C0, (char) 0x09C4,
	(char) 0x09C7, (char) 0x09C8,
	(char) 0x09CB, (char) 0x09CD,
	(char) 0x09D7, (char) 0x09D7,
	(char) 0x09E2, (char) 0x09E3,
	(char) 0x0A02, (char) 0x0A02,
	(char) 0x0A3C, (char) 0x0A3C,
	(char) 0x0A3E, (char) 0x0A3F,
	(char) 0x0A40, (char) 0x0A42,
	(char) 0x0A47, (char) 0x0A48,
	(char) 0x0A4B, (char) 0x0A4D,
	(char) 0x0A70, (char) 0x0A71,
	(char) 0x0A81, (char) 0x0A83,
	(char) 0x0ABC, (char) 0x0ABC,
	(char) 0x0ABE, (char) 0x0AC5,
	(char) 0x0AC7, (char) 0x0AC9,
	(char) 0x0ACB, (char) 0x0ACD,
	(char) 0x0B01, (char) 0x0B03,
	(char) 0x0B3C, (char) 0x0B3C,
	(char) 0x0B3E, (char) 0x0B43,
	(char) 0x0B47, (char) 0x0B48,
	(char) 0x0B4B, (char) 0x0B4D,
	(char) 0x0B56, (char) 0x0B57,
	(char) 0x0B82, (char) 0x0B83,
	(char) 0x0BBE, (char) 0x0BC2,
	(char) 0x0BC6, (char) 0x0BC8,
	(char) 0x0BCA, (char) 0x0BCD,
	(char) 0x0BD7, (char) 0x0BD7,
	(char) 0x0C01, (char) 0x0C03,
	(char) 0x0C3E, (char) 0x0C44,
	(char) 0x0C46, (char) 0x0C48,
	(char) 0x0C4A, (char) 0x0C4D,
	(char) 0x0C55, (char) 0x0C56,
	(char) 0x0C82, (char) 0x0C83,
	(char) 0x0CBE, (char) 0x0CC4,
	(char) 0x0CC6, (char) 0x0CC8,
	(char) 0x0CCA, (char) 0x0CCD,
	(char) 0x0CD5, (char) 0x0CD6,
	(char) 0x0D02, (char) 0x0D03,
	(char) 0x0D3E, (char) 0x0D43,
	(char) 0x0D46, (char) 0x0D48,
	(char) 0x0D4A, (char) 0x0D4D,
	(char) 0x0D57, (char) 0x0D57,
	(char) 0x0E31, (char) 0x0E31,
	(char) 0x0E34, (char) 0x0E3A,
	(char) 0x0E47, (char) 0x0E4E,
	(char) 0x0EB1, (char) 0x0EB1,
	(char) 0x0EB4, (char) 0x0EB9,
	(char) 0x0EBB, (char) 0x0EBC,
	(char) 0x0EC8, (char) 0x0ECD,
	(char) 0x0F18, (char) 0x0F19,
	(char) 0x0F35, (char) 0x0F35,
	(char) 0x0F37, (char) 0x0F37,
	(char) 0x0F39, (char) 0x0F39,
	(char) 0x0F3E, (char) 0x0F3F,
	(char) 0x0F71, (char) 0x0F84,
	(char) 0x0F86, (char) 0x0F8B,
	(char) 0x0F90, (char) 0x0F95,
	(char) 0x0F97, (char) 0x0F97,
	(char) 0x0F99, (char) 0x0FAD,
	(char) 0x0FB1, (char) 0x0FB7,
	(char) 0x0FB9, (char) 0x0FB9,
	(char) 0x20D0, (char) 0x20DC,
	(char) 0x20E1, (char) 0x20E1,
	(char) 0x302A, (char) 0x302F,
	(char) 0x3099, (char) 0x3099,
	(char) 0x309A, (char) 0x309A,
    };

    private static char Digit [] = {
	(char) 0x0030, (char) 0x0039,
    	(char) 0x0660, (char) 0x0669,
    	(char) 0x06F0, (char) 0x06F9,
    	(char) 0x0966, (char) 0x096F,
    	(char) 0x09E6, (char) 0x09EF,
    	(char) 0x0A66, (char) 0x0A6F,
    	(char) 0x0AE6, (char) 0x0AEF,
    	(char) 0x0B66, (char) 0x0B6F,
    	(char) 0x0BE7, (char) 0x0BEF,
    	(char) 0x0C66, (char) 0x0C6F,
    	(char) 0x0CE6, (char) 0x0CEF,
    	(char) 0x0D66, (char) 0x0D6F,
    	(char) 0x0E50, (char) 0x0E59,
    	(char) 0x0ED0, (char) 0x0ED9,
    	(char) 0x0F20, (char) 0x0F29,
    };
    
    private static char Extender [] = {
	(char) 0x00B7, (char) 0x00B7,
    	(char) 0x02D0, (char) 0x02D1,
    	(char) 0x0387, (char) 0x0387,
    	(char) 0x0640, (char) 0x0640,
    	(char) 0x0E46, (char) 0x0E46,
    	(char) 0x0EC6, (char) 0x0EC6,
    	(char) 0x3005, (char) 0x3005,
    	(char) 0x3031, (char) 0x3035,
    	(char) 0x309D, (char) 0x309E,
    	(char) 0x30FC, (char) 0x30FE,
    };

    static {
	// One flag byte for every char value 0..0xFFFF. The is* methods index this table directly, so
	// their argument must lie in that range.
	charFlags = new byte [0x10000];

        setCharRangeFlags (BaseChar, CF_BASE_CHAR);
        setCharRangeFlags (Ideographic, CF_IDEOGRAPHIC);
        setCharRangeFlags (CombiningChar, CF_COMBINING_CHAR);
        setCharRangeFlags (Digit, CF_DIGIT);
        setCharRangeFlags (Extender, CF_EXTENDER);

        // "NCName" special characters
        charFlags ['.'] |= CF_NAME_CHAR_X;
        // '.', '-', '_' and ':' become name characters through CF_NAME_CHAR_X.
        charFlags ['-'] |= CF_NAME_CHAR_X;
        charFlags ['_'] |= CF_NAME_CHAR_X;

        // Somewhat broken QName support
        charFlags [':'] |= CF_NAME_CHAR_X;
    }

    /**
     * rangeList holds inclusive start/end pairs. Pair order does not matter; an odd length would
     * index past the end.
     */
    private static void setCharRangeFlags(char rangeList[], byte flag) {
	for (int i = 0; i < rangeList.length; ) {
	    char start = rangeList[i++];
	    
	    // c is an int, so an end of 0xFFFF would not wrap around.
	    for (int c = start, end = rangeList[i++]; c <= end; c++)
		charFlags [c] |= flag;
	}
    }

    /**
     * Returns true iff the ASCII character is one of the recognized
     * XML whitespace characters.
     */
    public static final boolean isSpace(int c) {
        // The c <= 0x20 test rejects most characters with one comparison.
        return c <= 0x20
	        && (c == 0x20 || c == 0x09 || c == 0x0a || c == 0x0d);
    }
    
    /**
     * Returns true iff the character is a Unicode letter character.
     * This includes ideographic characters, which would not necessarily be
     * considered as letters in all languages.
     */
    public static final boolean isLetter(int c) {
        return (charFlags [c] & CF_LETTER) != 0;
    }

    /**
     * Returns true iff the character is a digit, guaranteed to match
     * the <em>XML BNF</em> syntax.
     */
    public static final boolean isDigit(int c) {
        return (charFlags [c] & CF_DIGIT) != 0;
    }

    /**
     * Returns true iff the character may validly be the first character
     * of an XML name: a letter, an underscore or a colon.
     */ 
    public static final boolean isInitialNameChar(int c) {
        // ':' is accepted first here, while scanQName rejects it.
        return isLetter(c)
        	|| (c == '_')
        	|| (c == ':');
    }

    /**
     * Returns true iff the character may validly be within an XML
     * name or NMTOKEN-style attribute value.
     */
    public static final boolean isNameChar(int c) {
        return (charFlags [c] & CF_NAME_CHAR) != 0;
    }

    /**
     * <p>Returns true iff the String is as an <em>XML 1.0</em> name
     * value. 
     *
     * <p>Internal whitespace in the string is not allowed.
     *
     * @param s the string to be checked.
     * @return true if the string is an <em>XML 1.0</em> name string.
     */
    public static final boolean isName(String s) {
        return isName(s, 0, s.length());
    }

    /**
     * Returns true iff the specified part of the String looks like
     * the value of an <em>XML 1.0</em> name value.  This is useful
     * when parsing input sources that may have a second section
     * after the name, perhaps of the form "name=value" where
     * a the name is normally terminated by a known character
     * such as white space or the equals sign of that construct.
     *
     * @param s the string to be checked.
     * @param start the start offset
     * @param end the end offset.
     * @exception NullPointerException if the string is null.
     */
    public static final boolean isName(String s, int start, int end) {
        // An empty range is not a name; end must not exceed s.length().
        if (start != end && isInitialNameChar(s.charAt(start))) {
	    for (int i = start + 1; i < end; i++)
	        if (!isNameChar(s.charAt(i)))
		    return false;
	    return true;
        }
        return false;
    }

    /**
     * Returns true iff the string looks like an XML Nmtoken value,
     * which includes quite a few cases that are not really names.
     *
     * @param s the string to be checked.
     * @return true iff the string looks like an XML Nmtoken value.
     */
    public static final boolean isNmtoken(String s) {
        return isNmtoken(s, 0, s.length());
    }

    /**
     * Returns true iff the string looks like an XML Nmtoken value,
     * which includes quite a few cases that are not really names.
     *
     * @param s the string to be checked.
     * @param start the start offset
     * @param end the end offset.
     * @exception NullPointerException if the @a s is null.
     */
    public static final boolean isNmtoken(String s, int start, int end) {
        // An empty token is rejected. Unlike isName, the first character only needs to be a name
        // character.
        if (start == end)
            return false;
        for (int i = start; i < end; i++)
            if (!isNameChar(s.charAt(i)))
                return false;
        return true;
    }

}
