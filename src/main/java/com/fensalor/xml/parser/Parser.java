/*
 * Parses an XML document and reports it as SAX2 events, checking it against its DTD when
 * validation is on. Callers use it in one of two ways: parse runs the whole document in one pass,
 * while open, nextContent and close hand out one event at a time. The field in always holds the
 * EntityReader on top of a stack. An entity reference pushes a new reader, and each scanning loop
 * pops readers that have ended, so replacement text is read in place. DTD declarations are
 * gathered into IdentityHashMaps keyed by strings from a per-parse StringPool, so names from that
 * pool are compared with ==. The first declaration of an entity, attribute, notation or element is
 * the one kept. Open elements form a linked stack of pooled Element records that carry namespace
 * scope and, when validating, an ElementValidator fed by the start-tag, character and end-tag
 * paths.
 */
package com.fensalor.xml.parser;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.LocatorImpl;

/**
 * XML文档的解析器。提供DTD处理，实现SAX2 XMLReader接口。
 */
public class Parser implements XMLReader, Locator {

    /** 当前正在解析的EntityReader */
    private EntityReader in;

    /** SAX2事件处理接口。 */
    private ContentHandler contentHandler;
    /**
     * Like contentHandler, each of these handlers may be null. Every call site checks for null
     * before calling, so a missing handler just drops those events, and the resolver falls back to
     * the declared system id.
     */
    private DTDHandler dtdHandler;
    private ErrorHandler errorHandler;
    private EntityResolver resolver;
    private DeclHandler declHandler;
    private LexicalHandler lexicalHandler;

    /** 资源消息bundle。 */
    private ResourceBundle messages;

    /** 验证模式标志。 */
    private boolean validation = false;

    /** 命名空间处理标志。 */
    private boolean namespaceAware = false;

    /** Whether external general entities are read. */
    private boolean externalGeneralEntities = true;

    /** Whether external parameter entities and the external DTD subset are read. */
    private boolean externalParameterEntities = true;

    /**
     * 要在命名空间处理时向应用程序返回名字空间声明前缀属性。
     */
    private boolean namespacePrefixes = false;

    /**
     * XML文档的版本。
     */
    private String version;

    /**
     * XML文档声明的编码。
     */
    private String encoding;

    /**
     * XML文档是否是的独立的。
     */
    private boolean standalone;

    /**
     * XML文档中是否存在standalone标志。
     */
    private boolean standaloneSet;

    /**
     * 为了记录DOCTYPE声明中的根元素名称。
     */
    private String rootElementName;

    /** Declared general entities, keyed by name */
    private Map<String, EntityDecl> entities = new IdentityHashMap<String, EntityDecl>(17);

    /** Declared parameter entities, keyed by name */
    private Map<String, EntityDecl> params = new IdentityHashMap<String, EntityDecl>(17);

    /** Declared elements, keyed by element name */
    private Map<String, ElementDecl> elements = new IdentityHashMap<String, ElementDecl>(37);

    /** Declared notations, keyed by notation name */
    private Map<String, Object> notations = new IdentityHashMap<String, Object>(7);

    /** Declared ID values, keyed by ID value */
    private Map<String, Object> ids = new HashMap<String, Object>(7);

    /**
     * Flags the existence of a parse in progress, reset on exit or when the
     * parser is {@link #close closed}.
     */
    private boolean parseInProgress;

    /** Parser internal state */
    private int state;

    /** Processed DTD part */
    private boolean scannedDTD;

    /** Flags parse of external DTD subset */
    private boolean inExternalSubset;

    /** Flags scanning of a quoted literal */
    private boolean inLiteral;

    /** Flags empty tag */
    private boolean inEmptyTag;

    /** The current element */
    private Element topElement;

    /** Current element nesting depth */
    private int elementDepth;

    /** Pool of free elements */
    private Element freeElement;

    /** Common string pool of element names, etc. */
    private StringPool strPool;

    //---------------------------------------------------------------------------

    private char[] tmpChar = new char[2];

    /** Scratch buffer for scanning lists of attributes */
    private AttributesImpl tmpAtts = new AttributesImpl();

    /** Scratch buffer for scanning attribute values */
    private SBuf tmpBuf = new SBuf();

    /** Predefined entities */
    private static final InternalEntity
        amp = new InternalEntity("amp", "&#38;".toCharArray()),
        lt = new InternalEntity("lt", "&#60;".toCharArray()),
        gt = new InternalEntity("gt", ">".toCharArray()),
        quot = new InternalEntity("quot", "\"".toCharArray()),
        apos = new InternalEntity("apos", "'".toCharArray());

    /**
     * This entity has no name and its replacement text is a single space. Outside literals,
     * checkForPEReference pushes it next to a parameter-entity expansion so the expanded text
     * cannot fuse with the tokens around it.
     */
    private static final InternalEntity space =
        new InternalEntity(null, " ".toCharArray());

    /**
     * init re-pools these namespace names at the start of every parse, from that parse's
     * StringPool. startElement compares pooled prefixes and URIs against them with ==, so they
     * must come from the same pool.
     */
    private String
        DEFAULT_NS_PREFIX,
        NULL_NS_URI,
        XML_NS_PREFIX,
        XML_NS_URI,
        XMLNS_ATTRIBUTE,
        XMLNS_ATTRIBUTE_NS_URI;

    //---------------------------------------------------------------------------

    /** SAX2 features and properties */
    private static final String
        FEATURES = "http://xml.org/sax/features/",
        PROPERTIES = "http://xml.org/sax/properties/",
        HANDLERS = "http://xml.org/sax/handlers/";

    /**
     * getFeature, setFeature, getProperty and setProperty match these identifiers with equals. The
     * two handler properties are also accepted under the HANDLERS-based names.
     */
    private static final String
        VALIDATION = FEATURES + "validation",
        NAMESPACES = FEATURES + "namespaces",
        NAMESPACE_PREFIXES = FEATURES + "namespace-prefixes",
        EXTERNAL_GENERAL = FEATURES + "external-general-entities",
        EXTERNAL_PARAMETER = FEATURES + "external-parameter-entities",

        DECL_HANDLER = PROPERTIES + "declaration-handler",
        LEXICAL_HANDLER = PROPERTIES + "lexical-handler",

        DECL_HANDLER_BETA = HANDLERS + "DeclHandler",
        LEXICAL_HANDLER_BETA = HANDLERS + "LexicalHandler";

    //---------------------------------------------------------------------------

    /** Parser internal state */
    private static final int
        INITIAL_STATE       = 0,
        PROLOG_STATE        = 1,
        CONTENT_STATE       = 2,
        EPILOG_STATE        = 3,
        FINISHED_STATE      = 4;

    /** Whitespace handling */
    static final int IGNORE_SPACE = 0;
    /**
     * These are the modes for checkForPEReference. IGNORE_SPACE skips whitespace. REQUIRE_SPACE
     * skips it but fails fatally when there is none. PRESERVE_SPACE leaves whitespace unread and,
     * outside literals, wraps each parameter-entity expansion in spaces. scanOccurrence uses
     * PRESERVE_SPACE so that "a *" is not taken as "a*".
     */
    static final int PRESERVE_SPACE = 1;
    static final int REQUIRE_SPACE = 2;

    //---------------------------------------------------------------------------

    /** 解析器资源消息的包名称 */
    private static final String RESOURCE_BUNDLE_NAME = "com.fensalor.xml.parser.resources.Messages";

    /**
     * 解析器的构造函数。在没有启用验证的情况下生成解析器。
     */
    public Parser() {
    }

    /**
     * 启用解析器的验证模式。
     *
     * @param validation 如果为真，则执行验证时使用解析
     *
     * @throws SAXNotSupportedException 如果解析正在进行
     */
    public void setValidation(boolean validation)
        throws SAXNotSupportedException {
        // These options are rejected while parseInProgress is set. The flag runs from parse or
        // open until scanDocument's finally block or close clears it.
        if (parseInProgress)
            throw new SAXNotSupportedException(getErrorMessage("XML-001", null));
        this.validation = validation;
    }

    /**
     * 查询解析器的验证模式。
     */
    public boolean getValidation() {
        return validation;
    }

    /**
     * 启用命名空间处理。启用后，元素和属性将报告命名空间URI和本地名称。
     *
     * @param namespaceAware 如果为真，启用命名空间处理
     *
     * @throws SAXNotSupportedException 如果解析正在进行
     *
     * @see #setNamespacePrefixes
     */
    public void setNamespaceAware(boolean namespaceAware)
        throws SAXNotSupportedException {
        if (parseInProgress)
            throw new SAXNotSupportedException(getErrorMessage("XML-001", null));
        this.namespaceAware = namespaceAware;
    }

    /**
     * 查询命名空间处理是否启用。
     */
    public boolean getNamespaceAware() {
        return namespaceAware;
    }

    /**
     * 为命名空间处理的解析器设置名字空间声明前缀。
     *
     * @throws SAXNotSupportedException 如果解析过程正在进行中
     */
    public void setNamespacePrefixes(boolean namespacePrefixes)
        throws SAXNotSupportedException {
        if (parseInProgress)
            throw new SAXNotSupportedException(getErrorMessage("XML-001", null));
        this.namespacePrefixes = namespacePrefixes;
    }

    /**
     * 查询命名空间前缀处理状态。
     */
    public boolean getNamespacePrefixes() {
        return namespacePrefixes;
    }

    //---------------------------------------------------------------------------
    // SAX2 implementation -- features
    //---------------------------------------------------------------------------

    public boolean getFeature(String featureId)
        throws SAXNotRecognizedException, SAXNotSupportedException {
        // Feature ids are compared with equals on the argument, so a null id throws
        // NullPointerException rather than SAXNotRecognizedException.
        if (featureId.equals(VALIDATION))
            return getValidation();
        if (featureId.equals(NAMESPACES))
            return getNamespaceAware();
        if (featureId.equals(NAMESPACE_PREFIXES))
            return getNamespacePrefixes();
        if (featureId.equals(EXTERNAL_GENERAL))
            return externalGeneralEntities;
        if (featureId.equals(EXTERNAL_PARAMETER))
            return externalParameterEntities;
        throw new SAXNotRecognizedException(featureId);
    }

    public void setFeature(String featureId, boolean enabled)
        throws SAXNotRecognizedException, SAXNotSupportedException {
        // The two external-entity flags are assigned directly, without the parseInProgress check
        // that the other three features go through. They can therefore change while a parse is
        // running, and the next reference reads the new value.
        if (featureId.equals(VALIDATION))
            setValidation(enabled);
        else if (featureId.equals(NAMESPACES))
            setNamespaceAware(enabled);
        else if (featureId.equals(NAMESPACE_PREFIXES))
            setNamespacePrefixes(enabled);
        else if (featureId.equals(EXTERNAL_GENERAL))
            externalGeneralEntities = enabled;
        else if (featureId.equals(EXTERNAL_PARAMETER))
            externalParameterEntities = enabled;
        else
            throw new SAXNotRecognizedException(featureId);
    }

    //---------------------------------------------------------------------------
    // SAX2 implementation -- properties
    //---------------------------------------------------------------------------

    public Object getProperty(String propertyId)
        throws SAXNotRecognizedException, SAXNotSupportedException {
        if (propertyId.equals(DECL_HANDLER)
            || propertyId.equals(DECL_HANDLER_BETA))
            return getDeclHandler();
        if (propertyId.equals(LEXICAL_HANDLER)
            || propertyId.equals(LEXICAL_HANDLER_BETA))
            return getLexicalHandler();
        throw new SAXNotRecognizedException(propertyId);
    }

    public void setProperty(String propertyId, Object value)
        throws SAXNotRecognizedException, SAXNotSupportedException {
        // The value is cast to the handler type, so a value of another type fails with
        // ClassCastException. A null value clears the handler.
        if (propertyId.equals(DECL_HANDLER)
            || propertyId.equals(DECL_HANDLER_BETA))
            setDeclHandler((DeclHandler) value);
        else
        if (propertyId.equals(LEXICAL_HANDLER)
            || propertyId.equals(LEXICAL_HANDLER_BETA))
            setLexicalHandler((LexicalHandler) value);
        else
            throw new SAXNotRecognizedException(propertyId);
    }

    //---------------------------------------------------------------------------
    // SAX2 implementation -- handler getters/setters
    //---------------------------------------------------------------------------

    public void setEntityResolver(EntityResolver er) {
        resolver = er;
    }

    public EntityResolver getEntityResolver() {
        return resolver;
    }

    public void setDTDHandler(DTDHandler h) {
        dtdHandler = h;
    }

    public DTDHandler getDTDHandler() {
        return dtdHandler;
    }

    public void setErrorHandler(ErrorHandler handler) {
        errorHandler = handler;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public void setContentHandler(ContentHandler h) {
        contentHandler = h;
    }

    public ContentHandler getContentHandler() {
        return contentHandler;
    }

    public void setDeclHandler(DeclHandler h) {
        declHandler = h;
    }

    public DeclHandler getDeclHandler() {
        return declHandler;
    }

    public void setLexicalHandler(LexicalHandler h) {
        lexicalHandler = h;
    }

    public LexicalHandler getLexicalHandler() {
        return lexicalHandler;
    }

    //---------------------------------------------------------------------------
    // SAX2 implementation -- Locator
    //---------------------------------------------------------------------------

    public String getPublicId() {
        // Position queries go to the reader on top of the stack, so inside an expanded entity they
        // report the entity's own location. Once every reader has been popped, in is null, and the
        // queries give null ids and -1.
        return (in == null ? null : in.getPublicId());
    }

    public String getSystemId() {
        return (in == null ? null : in.getSystemId());
    }

    public int getLineNumber() {
        return (in == null ? -1 : in.getLineNumber());
    }

    public int getColumnNumber() {
        return (in == null ? -1 : in.getColumnNumber());
    }

    //---------------------------------------------------------------------------
    // SAX2 implementation -- document parse
    //---------------------------------------------------------------------------

    public void parse(String systemId)
        throws SAXException, IOException {
        parse(new InputSource(systemId));
    }

    /**
     * Parses an XML document and reports it through the SAX handlers.
     *
     * @param source the input source
     */
    public void parse(InputSource source)
        throws SAXException, IOException {
        // init resets every per-parse map and creates the fresh StringPool before the document
        // reader is built. parseInProgress is raised before scanning, so the option setters refuse
        // changes. scanDocument clears the flag again in its finally block.
        if (parseInProgress)
            throw new SAXException(getErrorMessage("XML-001", null));
        init();
        in = new EntityReader(this, source, null, null);
        parseInProgress = true;
        scanDocument();
    }

    //---------------------------------------------------------------------------
    // Parser-specific parse (scanning methods)
    //---------------------------------------------------------------------------

    void open(InputSource source)
        throws SAXException, IOException {
        // open prepares a pull parse without scanning anything. The caller then calls nextContent
        // until it returns END_DOC and must call close, which on this path is the only place that
        // clears parseInProgress and releases readers.
        if (parseInProgress)
            throw new SAXException(getErrorMessage("XML-001", null));
        init();
        in = new EntityReader(this, source, null, null);
        parseInProgress = true;
        state = INITIAL_STATE;
        scannedDTD = false;
    }

    /**
     * Returns the code of the next content of this document, one of
     * StreamParser's START, END, PI, CHARS, COMMENT, START_DOC, END_DOC,
     * DTD and CDATA.
     */
    int nextContent()
        throws SAXException, IOException {
        // Each call advances the state machine by exactly one event. INITIAL reads the optional
        // XML declaration and reports START_DOC. PROLOG returns one comment, PI or DOCTYPE (at
        // most once) per call, until the root start tag gives START. CONTENT relays scanContent
        // events while elements are open, then falls into EPILOG, which returns trailing comments
        // and PIs and finally END_DOC. FINISHED keeps returning END_DOC.
        try {
            switch (state) {
            case INITIAL_STATE:
                scanXmlDeclOrTextDecl(true);
                startDocument();
                state = PROLOG_STATE;
                return StreamParser.START_DOC;

            case PROLOG_STATE:
                in.peekSpaces();
                if (scanComment(false))
                    return StreamParser.COMMENT;
                if (scanPI(false))
                    return StreamParser.PI;
                if (!scannedDTD && scanDoctypeDecl()) {
                    scannedDTD = true;
                    return StreamParser.DTD;
                }
                if (!in.peekChar('<'))
                    fatal("DOC-001");
                if (!scanElement())
                    fatal("DOC-001");
                state = CONTENT_STATE;
                return StreamParser.START;

            case CONTENT_STATE:
                // CONTENT_STATE lasts until the root element's end tag brings elementDepth back to
                // zero. That END event was already returned by an earlier call, so this call goes
                // straight on to the epilog checks.
                if (elementDepth > 0)
                    return scanContent();
                state = EPILOG_STATE;

                // fall through

            case EPILOG_STATE:
                in.peekSpaces();
                if (scanComment(false))
                    return StreamParser.COMMENT;
                if (scanPI(false))
                    return StreamParser.PI;
                if (!in.isEOF())
                    fatal("DOC-003");
                endDocument();
                state = FINISHED_STATE;
                return StreamParser.END_DOC;

            case FINISHED_STATE:
            default:
                return StreamParser.END_DOC;
            }
        } catch (EndOfInputException e) {
            // Input ran out in the middle of a construct. If the top reader is an entity, the
            // message names that entity; otherwise it reports that the document ended too early.
            // fatal always throws, so the return after this block is not reached at run time.
            if (!in.isDocument())
                fatal("DOC-016", in.getName());
            else
                fatal("DOC-002");
        }
        return StreamParser.END_DOC;
    }

    /**
     * Ends the current parse and releases all entity readers.
     */
    void close()
        throws IOException {
        // close pops every reader, not only the document reader, because an abandoned pull parse
        // may leave entity readers stacked. Popping the last reader leaves in null, which the
        // Locator methods then report.
        parseInProgress = false;
        while (in != null) {
            in = in.pop();
        }
    }

    String getVersion() {
        return version;
    }

    String getEncoding() {
        return encoding;
    }

    boolean isStandalone() {
        return standalone;
    }

    boolean standaloneSet() {
        return standaloneSet;
    }

    /**
     * Getting all declare namespaces in current scope.
     *
     * @return the all namespace.
     */
    Namespaces getNamespaces() {
        // Namespace queries read the scope of the innermost open element, so they only work during
        // content. Before the root start tag and after the root end tag there is no scope, and
        // IllegalStateException is thrown.
        if (topElement == null)
            throw new IllegalStateException("not in scope");
        return topElement.getNamespaces();
    }

    /**
     * Getting namespace uri with a specify prefix.
     *
     * @param prefix the prefix
     */
    String getNamespaceURI(String prefix) {
        if (topElement == null)
            throw new IllegalStateException("not in scope");
        return topElement.getNamespaceURI(prefix);
    }

    /**
     * Getting prefix with a specify namespace uri.
     *
     * @param namespaceUri the namespace uri
     */
    String getPrefix(String namespaceUri) {
        if (topElement == null)
            throw new IllegalStateException("not in scope");
        return topElement.getPrefix(namespaceUri);
    }

    /**
     * Getting prefixes with a specify namespace uri.
     *
     * @param namespaceUri the namespace uri
     */
    Iterator<String> getPrefixes(String namespaceUri) {
        if (topElement == null)
            throw new IllegalStateException("not in scope");
        return topElement.getPrefixes(namespaceUri);
    }

    /*
     * Initialize the parser before parse a document.
     */
    private void init() {
        in = null;
        version = null;
        encoding = null;
        standalone = false;
        standaloneSet = false;

        // The declaration maps and the ID map are emptied so that nothing from the previous
        // document is visible to this one.
        rootElementName = null;
        entities.clear();
        elements.clear();
        params.clear();
        notations.clear();
        ids.clear();

        topElement = null;
        elementDepth = 0;
        inExternalSubset = false;
        inLiteral = false;
        inEmptyTag = false;

        // The maps are IdentityHashMaps and names are compared with ==. So every key and constant
        // added below must come from this same fresh pool, the one the scanners use for the rest
        // of the parse.
        strPool = new StringPool();
        tmpAtts.clear();

        // predefined entities:
        entities.put(strPool.add("amp"), amp);
        // The predefined entities are re-registered with pooled keys on every parse. amp and lt
        // use a character reference as their replacement text. After expansion that reference is
        // scanned again and yields a literal '&' or '<' as data instead of markup.
        entities.put(strPool.add("lt"), lt);
        entities.put(strPool.add("gt"), gt);
        entities.put(strPool.add("quot"), quot);
        entities.put(strPool.add("apos"), apos);

        // pooled namespace constants
        DEFAULT_NS_PREFIX = strPool.add("");
        NULL_NS_URI = strPool.add("");
        XML_NS_PREFIX = strPool.add("xml");
        XML_NS_URI = strPool.add("http://www.w3.org/XML/1998/namespace");
        XMLNS_ATTRIBUTE = strPool.add("xmlns");
        XMLNS_ATTRIBUTE_NS_URI = strPool.add("http://www.w3.org/2000/xmlns/");
    }

    /**
     * [1]  document        ::=  prolog element Misc*
     *
     */
    private void scanDocument()
        throws SAXException, IOException {
        // This is the push-mode counterpart of nextContent: one call runs the prolog, the root
        // element, all content and the epilog. Unlike nextContent, startDocument is sent here
        // before the XML declaration is read. The finally block always clears parseInProgress and
        // pops every reader, whether the parse ends normally or by an exception.
        try {
            startDocument();
            scanProlog();
            if (!in.peekChar('<'))
                fatal("DOC-001");
            if (!scanElement())
                fatal("DOC-001");
            // The event codes that scanContent returns are ignored here, because the handlers have
            // already been called by the time it returns.
            while (elementDepth > 0)
                scanContent();
            scanMisc();
            if (!in.isEOF())
                fatal("DOC-003");
            endDocument();
        } catch (EndOfInputException e) {
            if (!in.isDocument())
                fatal("DOC-016", in.getName());
            else
                fatal("DOC-002");
        } finally {
            parseInProgress = false;
            while (in != null)
                in = in.pop();
        }
    }

    /**
     * [22]   prolog    ::=   XMLDecl? Misc* (doctypedecl Misc*)?
     * [23]   XMLDecl   ::= '<?xml' VersionInfo EncodingDecl? SDDecl? S? '?>'
     * [24]   VersionInfo ::= S 'version' Eq ("'" VersionNum "'" | '"' VersionNum '"')
     * [25]   Eq        ::= S? '=' S?
     * [26]   VersionNum ::= '1.0' | '1.1'
     * [27]   Misc      ::=   Comment | PI | S
     * [28]   doctypedecl ::= '<!DOCTYPE' S Name (S ExternalID)? S? ('[' intSubset ']' S?)? '>'
     */
    private void scanProlog()
        throws SAXException, IOException {
        // Misc is scanned both before and after the optional DOCTYPE, as rule [22] allows.
        // scanDoctypeDecl returns false when no DOCTYPE follows, and the prolog then simply
        // continues.
        scanXmlDeclOrTextDecl(true);

        scanMisc();

        scanDoctypeDecl();
        scanMisc();
    }

    /**
     * [23]   XMLDecl  ::= '<?xml' VersionInfo EncodingDecl? SDDecl? S? '?>'
     * [24]   VersionInfo ::= S 'version' Eq ("'" VersionNum "'" | '"' VersionNum '"')
     * [80]   EncodingDecl ::= S 'encoding' Eq ('"' EncName '"' | "'" EncName "'" )
     * [81]   EncName ::= [A-Za-z] ([A-Za-z0-9._] | '-')*
     * [32]   SDDecl  ::= S 'standalone' Eq (("'" ('yes' | 'no') "'")
     *                    | ('"' ('yes' | 'no') '"'))
     */
    private void scanXmlDeclOrTextDecl(boolean xmlDecl)
        throws SAXException, IOException {

        // A whitespace character must follow '<?xml', so a processing instruction whose target
        // only starts with xml, such as xml-stylesheet, is not mistaken for the declaration. The
        // matched whitespace is stepped back over so that the loop's first peekSpaces sees it.
        if (!in.peek("<?xml ") && !in.peek("<?xml\t")
            && !in.peek("<?xml\n") && !in.peek("<?xml\r"))
            return;
        in.unreadChar();

        String name, versionValue = null, encodingValue = null,
            sdValue = null;

        // Pseudo-attributes are read as name, '=', quoted value. The loop stops at the first point
        // where there is no whitespace or no name, and skip("?>") below must match there.
        while (in.peekSpaces() && (name = in.scanName(strPool)) != null) {
            in.peekSpaces();
            in.skipChar('=');
            in.peekSpaces();
            String s = in.scanQuotedString();
            if ("version".equals(name)) {
                // Order is enforced. version is rejected if anything came before it, and encoding
                // is rejected after encoding or standalone. A repeated or out-of-order
                // pseudo-attribute is therefore fatal.
                if (versionValue != null
                    || encodingValue != null
                    || sdValue != null)
                    fatal("XML-020");
                // A character outside the VersionNum set is fatal. A well-formed number other than
                // 1.0 or 1.1, such as 2.0, only goes through error and is still recorded.
                for (int j = 0, k = s.length(); j < k; j++) {
                    char c = s.charAt(j);
                    if (!((c >= '0' && c <= '9')
                          || (c >= 'a' && c <= 'z')
                          || (c >= 'A' && c <= 'Z')
                          || c == '.' || c == '_'
                          || c == '-' || c == ':'))
                        fatal("XML-021");
                }
                if (!s.equals("1.0") && !s.equals("1.1"))
                    error("XML-022");
                versionValue = s;
            } else if ("encoding".equals(name)) {
                if (encodingValue != null || sdValue != null)
                    fatal("XML-020");
                // EncName check: index 0 must be an ASCII letter, and later positions may also be
                // a digit, '_', '-' or '.'. For example, UTF-8 passes, while 8BIT fails at index
                // 0.
                for (int i = 0, k = s.length(); i < k; i++) {
                    int c = s.charAt(i);
                    if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                          ((i != 0) && ((c >= '0' && c <= '9') ||
                          c == '_' || c == '-' || c == '.'))))
                        fatal("XML-023");
                }
                encodingValue = s;
            } else if (xmlDecl && "standalone".equals(name)) {
                if ("yes".equals(s)) {
                    standalone = true;
                    standaloneSet = true;
                } else if ("no".equals(s)) {
                    standalone = false;
                    standaloneSet = true;
                } else
                    fatal("XML-024");
                sdValue = s;
            } else
                fatal("XML-025", name);
        }

        // The XML declaration must have version, and a text declaration in an external subset or
        // entity must have encoding. Only the document's own values are stored in version and
        // encoding.
        if (xmlDecl) {
            if (versionValue == null)
                fatal("XML-026");
            version = versionValue;
            encoding = encodingValue;
        } else {
            if (encodingValue == null)
                fatal("XML-027");
        }

        // The declared version is applied to the reader that is on top now, which for a text
        // declaration is the external entity's reader.
        if (versionValue != null) {
            in.setXmlVersion(versionValue);
        }
        in.skip("?>");
    }

    /**
     * [28]   doctypedecl ::= '<!DOCTYPE' S Name (S ExternalID)? S?
     *                    ('[' intSubset ']' S?)? '>' [VC: Root Element Type]
     * [28a]  DeclSep    ::=   PEReference | S
     * [28b]  intSubset  ::=   (markupdecl | DeclSep)*
     * [29]   markupdecl ::=   elementdecl | AttlistDecl | EntityDecl |
     *                         NotationDecl | PI | Comment
     */
    private boolean scanDoctypeDecl()
        throws SAXException, IOException {

        if (!in.peek("<!DOCTYPE"))
            return false;

        // dtdEntity holds the external subset's ids, if there are any. It is parsed only after the
        // internal subset has been read. Because the first declaration of an entity, attribute or
        // notation wins, internal-subset declarations override the external ones.
        ExternalEntity dtdEntity = null;

        if (!in.peekSpaces() ||
            (rootElementName = in.scanName(strPool)) == null)
            fatal("DTD-001");

        if (in.peekSpaces()) {
            dtdEntity = scanExternalID();
            in.peekSpaces();
        }

        // startDTD is reported before the internal subset is read, with null ids when there is no
        // external identifier.
        if (lexicalHandler != null) {
            if (dtdEntity == null)
                lexicalHandler.startDTD(rootElementName, null, null);
            else
                lexicalHandler.startDTD(rootElementName, dtdEntity.publicId,
                dtdEntity.systemId);
        }

        if (in.peekChar('[')) {
            while (true) {
                // A parameter-entity reader that has ended is popped so that scanning continues in
                // the enclosing text. The document reader itself is never popped here.
                if (in.isEOF() && !in.isDocument()) {
                    in = in.pop();
                    continue;
                }
                // The alternatives are tried in order. Each returns false when its construct does
                // not begin here, ']' closes the subset, and anything else is fatal.
                if (scanConditionalSect())
                    continue;
                if (scanMarkupDecl())
                    continue;
                if (scanPEReference())
                    continue;
                if (in.peekSpaces())
                    continue;
                if (in.peekChar(']')) {
                    in.peekSpaces();
                    break;
                }
                fatal("DTD-002");
            }
        }
        in.skipChar('>');

        // The external subset is given the fixed name [dtd]. That name is what startEntity,
        // endEntity and skippedEntity receive, and scanExtSubset tests it to pick its error
        // message.
        if (dtdEntity != null) {
            dtdEntity.name = "[dtd]";
            if (externalParameterEntities)
                scanExtSubset(dtdEntity);
            else
                skippedEntity(dtdEntity.name);
        }

        if (lexicalHandler != null)
            lexicalHandler.endDTD();

        // Report referenced but undeclared notations
        if (validation) {
            // When a NOTATION attribute type or an NDATA declaration names a notation that is not
            // declared yet, a LocatorImpl placeholder is stored, and scanNotationDecl later
            // replaces it with the declaration. Any Locator still present now marks a reference
            // that was never declared. It is reported at the place the reference was made, or
            // thrown at once when there is no ErrorHandler.
            for (String notationName : notations.keySet()) {
                Object obj = notations.get(notationName);
                if (obj instanceof Locator) {
                    String msg = getErrorMessage("DTD-026", new Object[] { notationName });
                    SAXParseException x = new SAXParseException(msg, (Locator) obj);
                    if (errorHandler != null)
                        errorHandler.error(x);
                    else
                        throw x;
                }
            }
        }

        // Parameter entities and notations are only needed while the DTD is read, so they are
        // dropped here. General entities, element declarations and IDs stay for the content.
        params.clear();
        notations.clear();
        return true;
    }

    /**
     * [75]    ExternalID  ::=   'SYSTEM' S SystemLiteral
     *                         | 'PUBLIC' S PubidLiteral S SystemLiteral
     */
    private ExternalEntity scanExternalID()
        throws SAXException, IOException {
        // Returns null when neither keyword follows, which callers treat as an internal
        // declaration. After PUBLIC, the public literal is normalized and a system literal is
        // still required, as rule [75] states.
        String pubid = null;
        if (in.peek("PUBLIC")) {
            in.skipSpaces();
            pubid = scanPubidLiteral();
        } else if (!in.peek("SYSTEM"))
            return null;
        in.skipSpaces();
        String sysid = scanSystemLiteral();

        ExternalEntity entity = new ExternalEntity();
        entity.publicId = pubid;
        entity.systemId = sysid;

        return entity;
    }

    /**
     * [12]   PubidLiteral ::= '"' PubidChar* '"' | "'" (PubidChar - "'")* "'"
     * [13]   PubidChar    ::= #x20 | #xD | #xA | [a-zA-Z0-9]
     *                         | [-'()+,./:=?;!*#@$_%]
     */
    private String scanPubidLiteral()
        throws SAXException, IOException {
        String str = in.scanQuotedString();
        SBuf buf = new SBuf();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Any character outside the PubidChar set of rule [13] is fatal, for example '<' or a
            // tab.
            if (" \r\n-'()+,./:=?;!*#@$_%0123456789".indexOf(c) == -1
                && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z'))
                fatal("XML-013", Character.valueOf(c));
            // Whitespace is normalized: leading and trailing runs are dropped and every inner run
            // becomes one space. For "  a  b ", the first two spaces are skipped because buf is
            // empty and 'a' is kept. The inner do-loop consumes the run before 'b' and one ' ' is
            // written in its place. The last space runs to the end and breaks out, giving "a b".
            if (!EntityReader.isSpace(c))
                buf.append(c);
            else if (buf.length() != 0) {
                // no leading/trailing/redundant spaces
                do {
                    i++;
                } while (i < str.length() &&
                    EntityReader.isSpace(str.charAt(i)));
                if (i == str.length())
                    break;
                buf.append(' ');
                // i is stepped back by one so that the for loop's increment lands on the first
                // character after the run.
                i--; // move i back to inc to non-space char
            }
        }
        return buf.toString();
    }

    /**
     * [11]   SystemLiteral ::= ('"' [^"]* '"') | ("'" [^']* "'")
     * A relative literal is resolved against the system id of the
     * current entity.
     */
    private String scanSystemLiteral()
        throws SAXException, IOException {
        String path = in.scanQuotedString();
        String base;
        int pos1, pos2;
        pos1 = path.indexOf(':');
        pos2 = path.indexOf('/');
        if (pos2 != 0 && (pos1 == -1 || pos1 > pos2)) {
            // no colon or the first colon appears after the first slash
            base = in.getSystemId();
            if (base == null) {
                // Without a base system id, a relative literal cannot be resolved, and that is
                // fatal.
                fatal("XML-014", path);
            } else { // normalize separators to '/'
                // Backslashes in the base are turned into '/' before the last '/' is found, so a
                // base of C:\d\doc.xml yields the prefix C:/d/. A base with no '/' at all gives an
                // empty prefix, and the path is left unchanged.
                base = base.replace('\\', '/');
                base = base.substring(0, base.lastIndexOf('/') + 1);
                path = base + path;
            }
        }
        return path;
    }

    /**
     * [29]   markupdecl ::= elementdecl | AttlistDecl | EntityDecl
     *                       | NotationDecl | PI | Comment
     * [45]   elementdecl ::= '<!ELEMENT' S Name S contentspec S? '>'
     */
    private boolean scanMarkupDecl()
        throws SAXException, IOException {

        // Comments and processing instructions count as markup declarations too. They are tried
        // first because they also begin with '<' and, for comments, with '<!'.
        if (scanComment(false))
            return true;
        if (scanPI(false))
            return true;

        if (!in.peek("<!"))
            return false;

        // dispatch on the declaration keyword
        EntityReader savedIn = in;
        // After '<!' the keyword is read as a name. '<![' never reaches this point, because every
        // caller tries scanConditionalSect before this method.
        String id = in.scanName(strPool);
        if ("ELEMENT".equals(id))
            scanElementDecl();
        else if ("ATTLIST".equals(id))
            scanAttlistDecl();
        else if ("ENTITY".equals(id))
            scanEntityDecl();
        else if ("NOTATION".equals(id))
            scanNotationDecl();
        else
            fatal("DTD-002");
        // If the declaration began in one reader and ended in another, a parameter entity's
        // replacement text held only part of it, which is a validity error.
        if (validation && (in != savedIn))
            error("VAL-012");
        return true;
    }

    /**
     * [45]   elementdecl ::= '<!ELEMENT' S Name S contentspec S? '>'
     * [46]   contentspec ::= 'EMPTY' | 'ANY' | Mixed | children
     * [47]   children    ::= (choice | seq) ('?' | '*' | '+')?
     * [48]   cp          ::= (Name | choice | seq) ('?' | '*' | '+')?
     * [49]   choice      ::= '(' S? cp (S? '|' S? cp)+ S? ')'
     * [50]   seq         ::= '(' S? cp (S? ',' S? cp)* S? ')'
     * [51]   Mixed       ::= '(' S? '#PCDATA' (S? '|' S? Name)* S? ')*'
     *                          | '(' S? '#PCDATA' S? ')'
     */
    private void scanElementDecl()
        throws SAXException, IOException {
        ElementDecl element;
        String name, detail = null;

        checkForPEReference(REQUIRE_SPACE);
        if ((name = in.scanName(strPool)) == null)
            fatal("DTD-005");
        // An ATTLIST may have left an UNKNOW placeholder for this name, and that entry is
        // completed in place. If the element is already declared, the repeat is parsed into a new
        // ElementDecl that is never stored, so the first declaration stays in effect.
        if ((element = elements.get(name)) != null) {
            if (element.type != ElementDecl.UNKNOW) {
                if (validation)
                    error("DTD-003", name);
                element = new ElementDecl(name);
            }
        } else {
            element = new ElementDecl(name);
            elements.put(name, element);
        }
        // fromExtSubset feeds the standalone validity checks, such as the whitespace check in
        // ChildrenValidator.whitespace.
        element.fromExtSubset = inExternalSubset;

        checkForPEReference(REQUIRE_SPACE);
        // [46] contentspec
        detail = in.scanName(strPool);
        // A bare name here must be EMPTY or ANY. ignoreSpace is true for EMPTY and for children
        // content, where whitespace between tags is not character data, and false for ANY and
        // mixed content.
        if (detail != null) {
            if ("EMPTY".equals(detail)) {
                element.type = ElementDecl.EMPTY;
                element.ignoreSpace = true;
            } else if ("ANY".equals(detail)) {
                element.type = ElementDecl.ANY;
                element.ignoreSpace = false;
            } else {
                fatal("DTD-006", detail);
            }
        } else if (in.peekChar('(')) {
            // buf rebuilds the content model as text without whitespace for
            // declHandler.elementDecl, for example (a,(b|c)*). savedIn is the reader that held the
            // opening parenthesis.
            EntityReader savedIn = in;
            SBuf buf = new SBuf();
            buf.append('(');
            checkForPEReference(IGNORE_SPACE);
            // [51] Mixed content
            if (in.peek("#PCDATA")) {
                buf.append("#PCDATA");
                element.mixed = scanMixed(savedIn, buf);
                element.type = ElementDecl.MIXED;
                element.ignoreSpace = false;
            } else {
                // [47] children: seq or choice with optional occurrence
                NFA nfa = scanCP(savedIn, buf);
                // scanOccurrence here handles the trailing indicator of the whole group, such as
                // the '+' in (a|b)+.
                element.children = scanOccurrence(nfa, nfa.last, buf);
                element.type = ElementDecl.CHILDREN;
                element.ignoreSpace = true;
            }
            detail = buf.toString();
        } else
            fatal("DTD-004");
        if (declHandler != null)
            declHandler.elementDecl(name, detail);

        checkForPEReference(IGNORE_SPACE);
        in.skipChar('>');
    }

    /**
     * Accepts (#PCDATA) or (#PCDATA)* alone, returning null, or (#PCDATA|a|b)*, returning the
     * names a and b. ")*" is tried before ")" so that the star is consumed too. Once names are
     * present the closing ")*" is required by skip. A null list makes MixedValidator reject every
     * child. If the reader at the close differs from savedIn, the group spans an entity boundary,
     * which is a validity error.
     */
    private String[] scanMixed(EntityReader savedIn, SBuf buf)
        throws SAXException, IOException {
        checkForPEReference(IGNORE_SPACE);
        if (in.peek(")*") || in.peek(")")) {
            buf.append(')');
            if (validation && (savedIn != in))
                error("VAL-013");
            return null;
        }

        ArrayList list = new ArrayList();
        while (in.peekChar('|')) {
            checkForPEReference(IGNORE_SPACE);
            String detail;
            if ((detail = in.scanName(strPool)) == null)
                fatal("DTD-007");
            list.add(detail);
            buf.append('|').append(detail);
            checkForPEReference(IGNORE_SPACE);
        }
        buf.append(")*");
        in.skip(")*"); // end of the mixed content model
        if (validation && (savedIn != in))
            error("VAL-013");
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Scan [48] cp
     */
    private NFA scanCP(EntityReader savedIn, SBuf buf)
        throws SAXException, IOException {
        // Builds an NFA fragment for one parenthesized group whose '(' is already consumed. Each
        // fragment is a head node whose last field points at its exit node. A name becomes head
        // --name--> epsilon tail, and a nested group recurses. The first separator seen fixes the
        // group's kind in type, and mixing ',' with '|' later is fatal.
        NFA cpHead = null, cpTail = null;
        NFA cHead = null, cTail = null;
        char type = (char) 0;

        while (true) {
            String detail;
            if ((detail = in.scanName(strPool)) != null) {
                buf.append(detail);
                cHead = new NFA(detail);
                cTail = cHead.next = new NFA();
            } else if (in.peekChar('(')) {
                EntityReader nestedIn = in;
                buf.append('(');
                checkForPEReference(IGNORE_SPACE);
                cHead = scanCP(nestedIn, buf);
                cTail = cHead.last;
            } else
                fatal("DTD-008");

            cHead = scanOccurrence(cHead, cTail, buf);
            cTail = cHead.last;

            if (type == 0) {
                cpHead = cHead;
                cpTail = cTail;
            } else if (type == ',') {
                // For a sequence, the current exit node takes on the new fragment's head by
                // copying its edge and successors, and the new fragment's exit becomes the group's
                // exit. For (a,b), a's epsilon tail becomes the b edge node, and the group ends at
                // b's tail.
                cpTail.edge = cHead.edge;
                cpTail.next = cHead.next;
                cpTail.next2 = cHead.next2;
                cpTail = cTail;
            } else if (type == '|') {
                // For a choice, a new fork node has epsilon edges to the earlier alternatives and
                // to the new one, and a new join node is the target of both exits. For (a|b|c) the
                // forks nest, so the head reaches a, b and c through epsilon moves.
                NFA node = new NFA();
                node.next = cpHead;
                node.next2 = cHead;
                cpHead = node;

                node = new NFA();
                cpTail.next = node;
                cTail.next = node;
                cpTail = node;
            }

            checkForPEReference(IGNORE_SPACE);
            // After a particle only '|', ',' or ')' may follow. ')' ends the group and returns its
            // head with last set to the exit node.
            char next = in.readChar();
            if (next != '|' && next != ',') {
                if (next == ')') {
                    buf.append(')');
                    if (validation && savedIn != in)
                        error("VAL-013");
                    cpHead.last = cpTail;
                    return cpHead;
                } else {
                    fatal("DTD-010", Character.valueOf(next));
                }
            }
            buf.append(next);
            if (type != 0 && type != next)
                fatal("DTD-009", Character.valueOf(next), Character.valueOf(type));
            type = next;
            checkForPEReference(IGNORE_SPACE);
        }
    }

    /**
     * Scan an optional occurrence indicator ('?', '*' or '+').
     */
    private NFA scanOccurrence(NFA head, NFA tail, SBuf buf)
        throws SAXException, IOException {
        // A character that is not an indicator is read back with unreadChar. With an indicator,
        // the fragment is wrapped in a new entry and exit. '?' adds entry to exit (skip), '+' adds
        // old tail back to old head (repeat), and '*' adds both. For a*, the entry goes to a or
        // directly to the exit, and a's tail loops back to a or goes on to the exit.
        checkForPEReference(PRESERVE_SPACE);
        char c = in.readChar();
        if (!(c == '*' || c == '+' || c == '?')) {
            in.unreadChar();
        } else {
            buf.append(c);
            NFA node = new NFA();
            NFA tail0 = new NFA();

            node.next = head;
            tail.next = tail0;

            if (c == '*' || c == '?') {
                node.next2 = tail0;
            }
            if (c == '*' || c == '+'){
                tail.next2 = head;
            }
            head = node;
            tail = tail0;
        }
        // Without an indicator, the fragment comes back unchanged except that head.last is set,
        // and callers read the exit node through it.
        head.last = tail;

        return head;
    }

    /**
     * [10]   AttValue          ::= '"' ([^<&"] | Reference)* '"'
     *                              | "'" ([^<&'] | Reference)* "'"
     * [52]   AttlistDecl       ::= '<!ATTLIST' S Name AttDef* S? '>'
     * [53]   AttDef            ::= S Name S AttType S DefaultDecl
     * [54]   AttType           ::= StringType | TokenizedType | EnumeratedType
     * [55]   StringType        ::= 'CDATA'
     * [56]   TokenizedType     ::= 'ID' | 'IDREF' | 'IDREFS'
     *                              | 'ENTITY' | 'ENTITIES'
     *                              | 'NMTOKEN' | 'NMTOKENS'
     * [57]   EnumeratedType    ::= NotationType | Enumeration
     * [58]   NotationType      ::= 'NOTATION' S '(' S? Name
     *                              (S? '|' S? Name)* S? ')'
     * [59]   Enumeration       ::= '(' S? Nmtoken (S? '|' S? Nmtoken)* S? ')'
     * [60]   DefaultDecl       ::= '#REQUIRED' | '#IMPLIED' | (('#FIXED' S)? AttValue)
     */
    private void scanAttlistDecl()
        throws SAXException, IOException {
        checkForPEReference(REQUIRE_SPACE);
        String name;
        if ((name = in.scanName(strPool)) == null)
            fatal("DTD-012");

        // An ATTLIST may come before the element's ELEMENT declaration. An UNKNOW placeholder is
        // then created to hold the attributes, and scanElementDecl fills it in later.
        ElementDecl element = elements.get(name);
        if (element == null) {
            element = new ElementDecl(name);
            elements.put(name, element);
        }

        while (true) {
            // Each attribute definition must be preceded by whitespace, and a parameter-entity
            // expansion counts as whitespace here. '>' ends the list, and a list with no
            // attributes is accepted.
            boolean space = checkForPEReference(IGNORE_SPACE);
            if (in.peekChar('>'))
                return;
            if (!space)
                fatal("DTD-031");
            scanAttDef(element);
        }
    }

    /**
     * [53]   AttDef          ::= S Name S AttType S DefaultDecl
     */
    private void scanAttDef(ElementDecl element)
        throws SAXException, IOException {
        AttributeDecl attribute = new AttributeDecl();

        attribute.name = in.scanName(strPool);
        if (attribute.name == null)
            fatal("DTD-013");
        attribute.fromExtSubset = inExternalSubset;

        checkForPEReference(REQUIRE_SPACE);
        // [54] AttType
        String detail = in.scanName(strPool);
        if (detail != null) {
            // [55][56]
            attribute.type = AttributeDecl.forTypeName(detail);
            if (attribute.type == -1)
                fatal("DTD-015", detail);
            // Under validation an element may have only one ID attribute. Whether validating or
            // not, element.id keeps the last ID name seen.
            if (attribute.type == AttributeDecl.ID) {
                if (element.id != null && validation)
                    error("VAL-001");
                element.id = attribute.name;
            } else if (attribute.type == AttributeDecl.NOTATION) {
                // [58]
                ArrayList list = new ArrayList();
                checkForPEReference(REQUIRE_SPACE);
                in.skipChar('(');
                while (true) {
                    checkForPEReference(IGNORE_SPACE);
                    detail = in.scanName(strPool);
                    if (detail == null)
                        fatal("DTD-014");
                    list.add(detail);
                    checkForPEReference(IGNORE_SPACE);
                    // Under validation, a notation named here but not yet declared gets a
                    // LocatorImpl placeholder recording this position. scanDoctypeDecl reports any
                    // placeholders that remain once the DTD ends.
                    if (validation && notations.get(detail) == null)
                        notations.put(detail, new LocatorImpl(this));
                    if (!in.peekChar('|'))
                        break;
                }
                in.skipChar(')');
                attribute.values = (String[]) list.toArray(new String[list.size()]);
            }
        } else if (in.peekChar('(')) {
            // [59]
            ArrayList list = new ArrayList();
            // An enumeration takes Nmtokens rather than Names, so tokens such as 1st or -x are
            // allowed.
            while (true) {
                checkForPEReference(IGNORE_SPACE);
                detail = in.scanNmtoken(strPool);
                if (detail == null)
                    fatal("XML-010");
                list.add(detail);
                checkForPEReference(IGNORE_SPACE);
                if (!in.peekChar('|'))
                    break;
            }
            in.skipChar(')');
            attribute.type = AttributeDecl.ENUMERATION;
            attribute.values = (String[]) list.toArray(new String[list.size()]);
        } else
            fatal("DTD-011");

        // [60] DefaultDecl
        checkForPEReference(REQUIRE_SPACE);
        // #REQUIRED and #IMPLIED leave defaultValue null. Otherwise a literal is read, with
        // whitespace collapsed for every type except CDATA. Under validation it is checked with
        // atDecl set, which skips the IDREF bookkeeping and the unparsed-entity lookup for ENTITY
        // types.
        if (in.peek("#REQUIRED")) {
            attribute.required = true;
        } else if (in.peek("#IMPLIED")) {
            // NOP
        } else {
            if (in.peek("#FIXED")) {
                attribute.fixed = true;
                checkForPEReference(REQUIRE_SPACE);
            }
            SBuf buf = new SBuf();
            scanAttValue(buf, (attribute.type != AttributeDecl.CDATA));
            detail = buf.toString();
            if (validation)
                validateAttValue(attribute, detail, true);
            attribute.defaultValue = detail;
        }

        // Under validation, an attribute named xml:id must have type ID.
        if (validation && attribute.name.equals("xml:id") &&
            attribute.type != AttributeDecl.ID)
            error("VAL-029");
        // The first definition wins. A repeated attribute for the same element is parsed but
        // neither stored nor reported to declHandler.
        if (!element.attributes.containsKey(attribute.name)) {
            element.attributes.put(attribute.name, attribute);
            if (declHandler != null)
                declHandler.attributeDecl(element.name, attribute.name,
                    attribute.getTypeDecl(), attribute.getDefaultDecl(),
                    attribute.defaultValue);
        }
    }

    /**
     * Validate attribute value.
     *
     * @param attribute the AttributeDecl object
     * @param value the attribute value
     * @param atDecl if here called at decl stage
     */
    private void validateAttValue(AttributeDecl attribute, String value,
        boolean atDecl) throws SAXException {
        // Checks one value against its declared type. Failures go through error, so parsing
        // continues when an ErrorHandler is set. The list types split on a single space, which
        // works because non-CDATA values were collapsed by scanAttValue into tokens separated by
        // single spaces.
        switch (attribute.type) {
        case AttributeDecl.CDATA:
            // nothing to do
            break;
        case AttributeDecl.ID:
            // [56] ID
            if (atDecl) {
                // A default value on an ID attribute is itself an error, so nothing more is
                // checked for it at declaration time.
                error("VAL-002");
                break;
            }
            if (!EntityReader.isName(value))
                error("VAL-003");
            ensureNamespaceValid(value);
            // ids maps each declared ID to itself, and each value that has only been referenced so
            // far to a LocatorImpl placeholder. An ID whose entry is already a string is a
            // duplicate. An entry that is a placeholder is overwritten, which settles the earlier
            // reference.
            Object obj = ids.get(value);
            if (obj != null && !(obj instanceof Locator))
                error("VAL-023", value);
            else
                ids.put(value, value);
            break;
        // References are recorded only during content. An unknown target gets a placeholder with
        // the reference's location, and endDocument reports every placeholder that is still left.
        case AttributeDecl.IDREF:
            // [56] IDREF
            if (!EntityReader.isName(value))
                error("VAL-004");
            else if (!atDecl && !ids.containsKey(value))
                ids.put(value, new LocatorImpl(this));
            ensureNamespaceValid(value);
            break;
        case AttributeDecl.IDREFS:
            // [56] IDREFS
            if (value.length() == 0) {
                // An empty IDREFS value is an error. A single token takes the same path as IDREF,
                // and several tokens are checked one by one.
                error("VAL-005");
            } else if (value.indexOf(' ') == -1) {
                if (!EntityReader.isName(value))
                    error("VAL-004");
                else if (!atDecl && !ids.containsKey(value))
                    ids.put(value, new LocatorImpl(this));
            } else {
                String[] values = value.split(" ");
                for (int i = 0; i < values.length; i++) {
                    if (!EntityReader.isName(values[i]))
                        error("VAL-004");
                    else if (!atDecl && !ids.containsKey(values[i]))
                        ids.put(values[i], new LocatorImpl(this));
                }
            }
            ensureNamespaceValid(value);
            break;
        // At declaration time only the name syntax is checked. In content the name must also be a
        // declared external entity that has an NDATA notation.
        case AttributeDecl.ENTITY:
            // [56] ENTITY
            if (!EntityReader.isName(value))
                error("VAL-008");
            else if (!atDecl && !isUnparsedEntity(value))
                error("VAL-008");
            ensureNamespaceValid(value);
            break;
        case AttributeDecl.ENTITIES:
            // [56] ENTITIES
            if (value.length() == 0) {
                error("VAL-009");
            } else if (value.indexOf(' ') == -1) {
                if (!EntityReader.isName(value))
                    error("VAL-008");
                else if (!atDecl && !isUnparsedEntity(value))
                    error("VAL-008");
            } else {
                String[] values = value.split(" ");
                for (int i = 0; i < values.length; i++) {
                    if (!EntityReader.isName(values[i]))
                        error("VAL-008");
                    else if (!atDecl && !isUnparsedEntity(values[i]))
                        error("VAL-008");
                }
            }
            ensureNamespaceValid(value);
            break;
        case AttributeDecl.NMTOKEN:
            // [56] NMTOKEN
            if (!EntityReader.isNmtoken(value))
                error("VAL-006");
            break;
        case AttributeDecl.NMTOKENS:
            // [56] NMTOKENS
            if (value.length() == 0) {
                error("VAL-007");
            } else if (value.indexOf(' ') == -1) {
                if (!EntityReader.isNmtoken(value))
                    error("VAL-006");
            } else {
                String[] values = value.split(" ");
                for (int i = 0; i < values.length; i++)
                    if (!EntityReader.isNmtoken(values[i]))
                        error("VAL-006");
            }
            break;
        // NOTATION and enumerated values must equal one of the listed names exactly, compared with
        // equals.
        case AttributeDecl.NOTATION:
            // [58] NOTATION
            if (!attribute.containsValue(value))
                error("VAL-010", value);
            ensureNamespaceValid(value);
            break;
        case AttributeDecl.ENUMERATION:
            // [59] ENUMERATION
            if (!attribute.containsValue(value))
                error("VAL-011", value);
            break;
        }
    }

    /**
     * Ensure that the name is namespace well formed.
     *
     * @param name the name
     */
    private void ensureNamespaceWellFormed(String name) throws SAXException {
        // With namespace processing on, entity names, notation names and PI targets may not
        // contain a colon. This is fatal, unlike ensureNamespaceValid below, which reports an
        // error only when validation is also on.
        if (namespaceAware && name.indexOf(':') != -1) {
            fatal("NS-010", name);
        }
    }

    /**
     * Ensure that the name is namespace valid.
     *
     * @param name the name
     */
    private void ensureNamespaceValid(String name) throws SAXException {
        if (namespaceAware && validation && name.indexOf(':') != -1) {
            error("NS-011", name);
        }
    }

    /**
     * [82]  NotationDecl  ::= '<!NOTATION' S Name S (ExternalID | PublicID)
     *                         S? '>' [VC: Unique Notation Name]
     * [83]  PublicID      ::= 'PUBLIC' S PubidLiteral
     */
    private void scanNotationDecl()
        throws SAXException, IOException {
        Object obj;
        ExternalEntity ex = new ExternalEntity();

        checkForPEReference(REQUIRE_SPACE);
        String name = in.scanName(strPool);
        if (name == null)
            fatal("DTD-025");
        ensureNamespaceWellFormed(name);

        checkForPEReference(REQUIRE_SPACE);
        // PUBLIC may stand alone as a PublicID. If only '>' follows the public literal, the system
        // id stays null. A system literal is tried only after whitespace, which
        // checkForPEReference reports.
        if (in.peek("PUBLIC")) {
            checkForPEReference(REQUIRE_SPACE);
            ex.publicId = scanPubidLiteral();
            if (!checkForPEReference(IGNORE_SPACE))
                in.skipChar('>');
            else if (!in.peekChar('>')) {
                ex.systemId = scanSystemLiteral();
                checkForPEReference(IGNORE_SPACE);
                in.skipChar('>');
            }
        } else if (in.peek("SYSTEM")) {
            checkForPEReference(REQUIRE_SPACE);
            ex.systemId = scanSystemLiteral();
            checkForPEReference(IGNORE_SPACE);
            in.skipChar('>');
        } else {
            fatal("DTD-017");
        }

        // A LocatorImpl placeholder left by an earlier reference is replaced here. An existing
        // ExternalEntity means a duplicate declaration, which is ignored, so the first one stays
        // and is reported to dtdHandler only once.
        obj = notations.get(name);
        if ((obj == null) || ((obj != null) && (!(obj instanceof ExternalEntity)))) {
            notations.put(name, ex);
            if (dtdHandler != null)
                dtdHandler.notationDecl(name, ex.publicId, ex.systemId);
        }
    }

    /**
     * [70]    EntityDecl        ::= GEDecl | PEDecl
     * [71]    GEDecl            ::= '<!ENTITY' S Name S EntityDef S? '>'
     * [72]    PEDecl            ::= '<!ENTITY' S '%' S Name S PEDef S? '>'
     * [73]    EntityDef         ::= EntityValue | (ExternalID NDataDecl?)
     * [74]    PEDef             ::= EntityValue | ExternalID
     * [9]     EntityValue       ::= '"' ([^%&"] | PEReference | Reference)* '"'
     *                                 | "'" ([^%&'] | PEReference | Reference)* "'"
     * [76]    NDataDecl         ::= S 'NDATA' S Name [VC: Notation Declared]
     */
    private void scanEntityDecl()
        throws SAXException, IOException {
        int savedPos = 0;
        boolean pdecl = false;
        Map table = entities;

        // Skip spaces, popping finished parameter entities on the way.
        while (true) {
            if (in.isEOF() && !in.isDocument()) {
                in = in.pop();
                continue;
            }
            if (!in.peekSpaces()) {
                break;
            }
            // savedPos counts whitespace runs skipped here, and any ended parameter-entity readers
            // are popped between them. A count of zero means '<!ENTITY' was not followed by
            // whitespace, which is fatal.
            savedPos++;
        }
        if (savedPos == 0)
            fatal("XML-006");

        // After '%', whitespace marks a parameter-entity declaration. A second '%' also marks one,
        // and that '%' is stepped back over so checkForPEReference can expand it as a reference.
        // For any other character, the single step back returns the first '%', and it is handled
        // as the start of a parameter-entity reference.
        if (in.peekChar('%')) {
            if (in.peekSpaces()) {
                pdecl = true;
                table = params;
            } else if (in.peekChar('%')) {
                pdecl = true;
                table = params;
                in.unreadChar();
            } else
                in.unreadChar();
        }
        checkForPEReference(IGNORE_SPACE);

        String name;
        if ((name = in.scanName(strPool)) == null)
            fatal("DTD-016");
        ensureNamespaceWellFormed(name);
        // A repeated general entity only draws a warning, and a repeated parameter entity draws
        // none. Either way the later declaration is parsed and then discarded by the table check
        // below.
        if (!pdecl && table.get(name) != null)
            warning("DTD-019", name);

        EntityDecl ge = null;
        checkForPEReference(REQUIRE_SPACE);
        ExternalEntity ex;
        // NDATA is allowed only on general entities and only after whitespace. Under validation, a
        // notation not yet declared gets the same placeholder as in NOTATION attribute types.
        if ((ex = scanExternalID()) != null) {
            // must skip intervening PEs
            if (!pdecl && checkForPEReference(IGNORE_SPACE)
                && in.peek("NDATA")) {
                checkForPEReference(REQUIRE_SPACE);
                ex.notation = in.scanName(strPool);
                if (ex.notation == null)
                    fatal("DTD-018");
                if (validation && notations.get(ex.notation) == null)
                    notations.put(ex.notation, new LocatorImpl(this));
            }
            ge = ex;
        } else {
            // For an internal entity, the literal becomes the value: character references are
            // already expanded and general references are kept as written.
            ge = new InternalEntity(name, scanEntityValue().toCharArray());
        }

        // Only the first declaration is stored and reported. Unparsed entities go to
        // dtdHandler.unparsedEntityDecl. declHandler receives parameter entities with a '%' before
        // the name, for example %p, while the table key stays p.
        if (table.get(name) == null) {
            ge.name = name;
            ge.fromExtSubset = inExternalSubset;
            table.put(name, ge);

            if (ex != null) {
                if (ex.notation != null && dtdHandler != null) {
                    dtdHandler.unparsedEntityDecl(name, ex.publicId,
                        ex.systemId, ex.notation);
                }
                if (declHandler != null) {
                    declHandler.externalEntityDecl(pdecl ? "%" + name : name, ex.publicId, ex.systemId);
                }
            } else if (declHandler != null) {
                InternalEntity ie = (InternalEntity) ge;
                declHandler.internalEntityDecl(pdecl ? "%" + name : name, new String(ie.value));
            }
        }

        checkForPEReference(IGNORE_SPACE);
        in.skipChar('>');
    }

    /*
     * [9] Scans an entity value literal. Character references are expanded,
     * general entity references are kept as written.
     */
    private String scanEntityValue()
        throws SAXException, IOException {
        // the literal ends only in the entity it started in
        EntityReader savedIn = in;

        // The literal ends only at the matching quote read from the reader it started in. Quotes
        // inside parameter-entity text pulled in by checkForPEReference therefore do not close it,
        // and nested readers that end are popped at the top of the loop.
        char endDelim = in.readChar();
        if (endDelim != '\'' && endDelim != '"')
            fatal("DOC-007");

        SBuf buf = new SBuf();
        // inLiteral tells checkForPEReference not to add flanking spaces around expansions inside
        // the literal. It is cleared on the normal return.
        inLiteral = true;
        while (true) {
            if ((in != savedIn) && in.isEOF()) { // pop internal entities
                in = in.pop();
                continue;
            }
            // Parameter-entity references inside an entity value are expanded only while in the
            // external subset.
            if (inExternalSubset)
                checkForPEReference(PRESERVE_SPACE);

            char c = in.readChar();
            if (c == endDelim && in == savedIn) {
                inLiteral = false;
                return buf.toString();
            }
            if (c == '&') {
                if (in.isEOF())
                    throw new EndOfInputException();
                if (in.peekChar('#')) {
                    // Values above 0xFFFF become a UTF-16 surrogate pair. For 0x1F600, subtracting
                    // 0x10000 gives 0xF600; the high unit is 0xD800 | 0x3D = 0xD83D and the low
                    // unit is 0xDC00 | 0x200 = 0xDE00.
                    int value = scanCharRef();
                    if (value <= 0xffff)
                        buf.append((char) value);
                    else {
                        value -= 0x10000;
                        buf.append((char) (0xd800 | ((value >> 10) & 0x03ff)));
                        buf.append((char) (0xdc00 | (value & 0x03ff)));
                    }
                } else {
                    // General entity references are kept as &name; so they are expanded later,
                    // when the entity is used. Only their syntax is checked here.
                    String id = in.scanName(strPool);
                    if (id == null)
                        fatal("DOC-013");
                    if (!in.peekChar(';'))
                        fatal("DOC-014");
                    buf.append('&');
                    buf.append(id);
                    buf.append(';');
                }
                continue;
            }
            buf.append(c);
        }
    }

    /**
     * Report if an external entity is an unparsed entity.
     *
     * @param name name of entity
     */
    private boolean isUnparsedEntity(String name) {
        // The name is pooled first because entities is an IdentityHashMap, and attribute values
        // come from toString or split rather than from the pool.
        Object obj = entities.get(strPool.add(name));
        if (!(obj instanceof ExternalEntity))
            return false;
        ExternalEntity entity = (ExternalEntity)obj;
        return entity.notation != null;
    }

    /**
     * [69]   PEReference ::= '%' Name ';' [WFC: No Recursuon]
     *                                     [WFC: In DTD]
     */
    private boolean checkForPEReference(int check)
        throws SAXException, IOException {
        // Skips whitespace and, in the external subset only, expands parameter-entity references
        // between tokens; the result says whether any separation was seen. Outside literals, the
        // space entity is pushed before the expansion. Readers are a stack, so that space is read
        // after the replacement text, and the reference itself counts as separation. In
        // PRESERVE_SPACE mode a second space is pushed on top, so the reading order is space,
        // replacement, space.
        boolean spaceField = false;

        while (true) {
            if (in.isEOF() && !in.isDocument()) {
                in = in.pop();
                continue;
            }
            if (check != PRESERVE_SPACE && in.peekSpaces()) {
                spaceField = true;
                continue;
            }
            if (!inExternalSubset || !in.peekChar('%'))
                break;

            String id;
            if ((id = in.scanName(strPool)) == null)
                fatal("DTD-020");
            in.skipChar(';');

            Object obj = params.get(id);
            if (!inLiteral)
                pushEntity(space); // encode space flanking the expansion
            // An undeclared parameter entity is an error when validating and a warning otherwise.
            // A declared external one is reported through skippedEntity as %name when external
            // parameter entities are off, and the flanking space is still pushed.
            if (obj == null)
                if (validation)
                    error("DTD-021", id);
                else
                    warning("DTD-021", id);
            else if (obj instanceof InternalEntity) // pushes
                pushEntity((InternalEntity) obj);
            else if (obj instanceof ExternalEntity) { // pushes
                if (externalParameterEntities)
                    pushEntity((ExternalEntity) obj);
                else
                    skippedEntity("%" + id);
            }
            if (!inLiteral) {
                if (check == PRESERVE_SPACE) {
                    pushEntity(space);
                    continue;
                }
                spaceField = true;
            }
        }
        // In REQUIRE_SPACE mode, finding neither whitespace nor an expansion is fatal.
        if (check == REQUIRE_SPACE && !spaceField)
            fatal("XML-006");
        return spaceField;
    }

    /**
     * [69]   PEReference ::= '%' Name ';'
     */
    private boolean scanPEReference()
        throws SAXException, IOException {
        String id;
        // Handles a parameter-entity reference that stands alone between declarations. Unlike
        // checkForPEReference, it also works in the internal subset and adds no spaces. An
        // internal entity is pushed and read by the caller's loop. An external one is parsed to
        // completion here as an external subset, with its own text declaration.
        if (!in.peekChar('%'))
            return false;
        if ((id = in.scanName(strPool)) == null)
            fatal("DTD-020");
        in.skipChar(';');

        Object obj = params.get(id);
        if (obj == null)
            if (validation)
                error("DTD-021", id);
            else
                warning("DTD-021", id);
        else if (obj instanceof InternalEntity) // pushes
            pushEntity((InternalEntity) obj);
        else if (obj instanceof ExternalEntity) { // pushes
            if (externalParameterEntities)
                scanExtSubset((ExternalEntity) obj);
            else
                skippedEntity("%" + id);
        }

        return true;
    }

    /**
     * [30]   extSubset        ::=   TextDecl? extSubsetDecl
     * [31]   extSubsetDecl    ::= (markupdecl | conditionalSect | PEReference
     *                                | S)*
     */
    private void scanExtSubset(ExternalEntity entity)
        throws SAXException, IOException {

        // If the entity cannot be opened, the IOException becomes a fatal error naming the system
        // id.
        try {
            pushEntity(entity);
        } catch (IOException x) {
            fatal("DTD-022", entity.systemId);
        }
        if (lexicalHandler != null)
            lexicalHandler.startEntity(entity.name);

        // savedIn marks this subset's own reader. The loop runs until that reader is exhausted,
        // popping any nested parameter-entity readers that end first.
        EntityReader savedIn = in; // the reader of this external subset

        // inExternalSubset turns on parameter-entity expansion inside declarations and permits
        // conditional sections. After the final pop it is recomputed, so it stays true when
        // returning to an enclosing external entity.
        inExternalSubset = true;
        scanXmlDeclOrTextDecl(false);
        while (!savedIn.isEOF()) {
            if (in.isEOF()) { // pop nested PE refs at EOF
                in = in.pop();
                continue;
            }
            if (scanConditionalSect())
                continue;
            if (scanMarkupDecl())
                continue;
            if (scanPEReference())
                continue;
            if (in.peekSpaces())
                continue;
            // nothing recognized
            break;
        }

        // the external subset must be consumed entirely
        if (!savedIn.isEOF())
            if (entity.name.equals("[dtd]"))
                fatal("DTD-023");
            else
                fatal("DTD-024", entity.name);

        if (lexicalHandler != null)
            lexicalHandler.endEntity(entity.name);

        // pop the external subset entity
        in = in.pop();
        inExternalSubset = !in.isDocument();
    }

    /**
     * [61]   conditionalSect  ::=   includeSect | ignoreSect
     * [62]   includeSect      ::= '<![' S? 'INCLUDE' S? '['
     *                               extSubsetDecl ']]>'
     * [63]   ignoreSect       ::= '<![' S? 'IGNORE' S? '['
     *                               ignoreSectContents* ']]>'
     * [64]   ignoreSectContents ::=   Ignore ('<![' ignoreSectcontents ']]>' Ignore)*
     * [65]   Ignore             ::=   Char* - (Char* ('<![' | ']]>') Char*)
     */
    private boolean scanConditionalSect()
        throws SAXException, IOException {
        String keyword;

        // Conditional sections are allowed only in the external subset. INCLUDE content is scanned
        // as declarations up to ']]>', popping parameter-entity readers that end inside it.
        // Reaching the end of the reader the section began in is fatal.
        if (!in.peek("<!["))
            return false;
        if (!inExternalSubset)
            fatal("DTD-030");

        EntityReader savedIn = in;
        checkForPEReference(IGNORE_SPACE);
        if ((keyword = in.scanName(strPool)) == null)
            fatal("DTD-027");
        checkForPEReference(IGNORE_SPACE);
        in.skipChar('[');
        if ("INCLUDE".equals(keyword)) {
            while (true) {
                if (in.isEOF()) {
                    if (in != savedIn) {
                        // pop external PE ref at EOF
                        in = in.pop();
                        continue;
                    } else {
                        fatal("DTD-028");
                        return true;
                    }
                }
                if (in.peek("]]>"))
                    return true;
                if (scanConditionalSect())
                    continue;
                if (scanMarkupDecl())
                    continue;
                if (scanPEReference())
                    continue;
                if (in.peekSpaces())
                    continue;
                fatal("DTD-029");
            }
        } else if ("IGNORE".equals(keyword)) {
            // IGNORE content is skipped one character at a time, counting nested '<![' and ']]>'
            // so that inner sections do not end it early. For <![IGNORE[ x <![ y ]]> z ]]>, depth
            // goes 1, 2, 1, 0, and scanning resumes after the second ']]>'.
            int depth = 1;
            while (depth > 0) {
                char ch = in.readChar();
                if (ch == '<' && in.peek("![")) {
                    depth++;
                    continue;
                }
                if (ch == ']' && in.peek("]>")) {
                    depth--;
                    continue;
                }
            }
        } else
            fatal("DTD-027");

        return true;
    }

    /**
     * [39]   element       ::= EmptyElemTag | STag content ETag
     * [40]   STag          ::= '<' Name (S Attribute)* S? '>'
     * [41]   Attribute     ::= Name Eq AttValue
     * [42]   ETag          ::= '</' Name S? '>'
     * [43]   content       ::= CharData? ((element | Reference | CDSect | PI
     *                         | Comment) CharData?)*
     * [44]   EmptyElemTag  ::= '<' Name (S Attribute)* S? '/>'
     */
    private boolean scanElement()
        throws SAXException, IOException {
        // Caller consumed the open angle bracket
        boolean hadSpace;
        // Element names are pooled so they can be compared with == against rootElementName and
        // later end-tag names. With namespaces on, the name is read as a QName.
        String name = namespaceAware ? in.scanQName(strPool) : in.scanName(strPool);
        if (name == null)
            return false;

        ElementDecl element = elements.get(name);
        // Under validation, an undeclared element is reported, and its declaration is set to ANY
        // so that its content and later occurrences are not reported again.
        if (validation) {
            if (element == null || element.type == ElementDecl.UNKNOW) {
                error("VAL-014", name);
                if (element == null) {
                    element = new ElementDecl(name);
                    elements.put(name, element);
                }
                element.type = ElementDecl.ANY;
            }
            // rootElementName and name are both pooled, so == tests whether the root matches the
            // DOCTYPE name.
            if (elementDepth == 0
                && rootElementName != null
                && rootElementName != name)
                error("VAL-015", name, rootElementName);
            // The parent's validator learns of this child before the new element is pushed, so
            // content models see children in document order.
            if (topElement != null &&
                topElement.validator != null)
                topElement.validator.element(name);
        }

        Element e = newElement();
        e.name = name;
        e.startLine = in.getLineNumber();
        if (element != null) {
            e.validator = getElementValidator(element);
            e.ignoreSpace = element.ignoreSpace;
        }
        pushElement(e);

        inEmptyTag = false;
        hadSpace = in.peekSpaces();
        // [40] STag
        tmpAtts.clear();

        // Every attribute must follow whitespace, and hadSpace is refreshed after each value. '/>'
        // ends an empty tag and sets inEmptyTag, so the matching end event comes from the next
        // scanContent call.
        while (!in.peekChar('>')) {
            if (in.peekChar('/')) {
                in.skipChar('>');
                inEmptyTag = true;
                break;
            }
            if (!hadSpace)
                fatal("DOC-004");

            String attName = namespaceAware ? in.scanQName(strPool) : in.scanName(strPool);
            if (attName == null)
                fatal("DOC-005");

            // Duplicates are detected by qualified name here. Two names that map to the same
            // namespace and local name are caught in startElement.
            if (tmpAtts.getValue(attName) != null)
                fatal("DOC-006", attName);
            AttributeDecl attribute = null;
            if (element != null)
                attribute = element.attributes.get(attName);

            in.peekSpaces();
            in.skipChar('=');
            in.peekSpaces();

            // A CDATA or undeclared attribute first tries the reader's own value scan into tmpBuf,
            // and the general scanner is used when that returns false. Declared non-CDATA values
            // always take the collapsing scan, whose result says whether normalization changed the
            // value's length.
            boolean maybeAberration = false;
            if (attribute == null || attribute.type == AttributeDecl.CDATA) {
                if (!in.scanAttValue(tmpBuf))
                    scanAttValue(tmpBuf, false);
            } else {
                maybeAberration = scanAttValue(tmpBuf, true);
            }

            String value = tmpBuf.toString();
            String type, defaultValue;
            hadSpace = in.peekSpaces();
            if (attribute == null) {
                if (validation)
                    error("VAL-016", attName, name);
                type = "CDATA";
                defaultValue = null;
            } else {
                if (validation) {
                    // In a standalone document, a value whose normalization depends on a
                    // declaration from the external subset is a validity error. A #FIXED value
                    // must equal the declared default exactly.
                    if (standalone && attribute.fromExtSubset
                            && maybeAberration)
                        error("VAL-027", value, attName);
                    validateAttValue(attribute, value, false);
                    if (attribute.fixed
                            && !value.equals(attribute.defaultValue))
                        error("VAL-017", attName, name, attribute.defaultValue);
                }
                type = attribute.getTypeDecl();
                defaultValue = attribute.defaultValue;
            }

            tmpAtts.addAttribute("", "", attName, type, value, defaultValue);
        }

        // Declared attributes missing from the tag are handled after the explicit ones. Missing
        // #REQUIRED attributes are reported under validation. Those with a default are appended
        // with a null value and the default. A default taken from the external subset in a
        // standalone document is a validity error.
        if (element != null && element.attributes.size() != 0) {
            for (String attName : element.attributes.keySet()) {
                if (tmpAtts.getValue(attName) == null) {
                    AttributeDecl attribute = element.attributes.get(attName);
                    if (validation && attribute.required)
                        error("VAL-018", attName);
                    if (attribute.defaultValue != null) {
                        if (validation) {
                            if (standalone && attribute.fromExtSubset)
                                error("VAL-025", attName, element.name);
                            validateAttValue(attribute, attribute.defaultValue, false);
                        }
                        tmpAtts.addAttribute("", "", attName, attribute.getTypeDecl(), null, attribute.defaultValue);
                    }
                }
            }
        }

        // startElement only runs once the attribute list is complete, because namespace
        // declarations among the attributes must be bound before the element and attribute names
        // are resolved.
        startElement(name, tmpAtts);
        return true;
    }

    /**
     * Read an attribute value, normalizing whitespace.
     *
     * @param buf buffer for storing data
     * @param collapse true to collapse whitespace runs (non-CDATA types)
     * @return true if the stored value differs in length from the
     *         characters read
     */
    private boolean scanAttValue(SBuf buf, boolean collapse)
        throws SAXException, IOException {
        // Normalizes an attribute value into buf while reading it. References are expanded, each
        // whitespace character becomes a space, and with collapse, leading and trailing whitespace
        // is dropped and inner runs become one space. The return value compares characters read
        // with characters stored: "  a   b  " with collapse reads 9, stores "a b", and returns
        // true.
        EntityReader savedIn = in;
        boolean inXDTD = inExternalSubset;
        boolean mightBeXSpace = false;
        boolean needSpace = false;
        int rawCount = 0;

        char endDelim = in.readChar();
        if (endDelim != '\'' && endDelim != '"')
            fatal("DOC-007");

        buf.clear();
        inLiteral = true;

        while (true) {
            // Entity readers pushed for references are popped when they end. Only the reader where
            // the literal started can supply the closing quote.
            if ((in != savedIn) && in.isEOF()) {
                in = in.pop();
                continue;
            }
            if (inXDTD)
                checkForPEReference(PRESERVE_SPACE);

            char c = in.readChar();
            if (c == endDelim && in == savedIn) {
                inLiteral = false;
                return rawCount != buf.length();
            }
            if (c == '&') {
                if (in.isEOF())
                    throw new EndOfInputException();
                if (in.peekChar('#')) {
                    int value = scanCharRef();
                    // A supplementary character is stored as a surrogate pair. Any collapsed space
                    // still pending is written first, and rawCount grows by 2 to match.
                    if (value >= 0x10000) {
                        if (needSpace) { // inter chunk space
                            buf.append(' ');
                        }
                        value -= 0x10000;
                        buf.append((char) (0xd800 | ((value >> 10) & 0x03ff)));
                        buf.append((char) (0xdc00 | (value & 0x03ff)));
                        rawCount += 2;
                        needSpace = false;
                        continue;
                    }
                    c = (char) value;
                    mightBeXSpace = true;
                    rawCount++;
                } else {
                    String id = in.scanName(strPool);
                    if (id == null)
                        fatal("DOC-008", "&");
                    if (!in.peekChar(';'))
                        fatal("DOC-014");
                    // Only internal general entities may appear in attribute values. Undeclared
                    // and external ones are fatal, and the replacement text is pushed and read by
                    // this same loop.
                    Object obj = entities.get(id);
                    if (obj == null) {
                        fatal("DOC-015", id);
                        continue;
                    }
                    if (obj instanceof InternalEntity) {
                        InternalEntity ie = (InternalEntity)obj;
                        // In a standalone document, an entity declared in the external subset may
                        // not be referenced; this is a validity error.
                        if (validation && standalone && ie.fromExtSubset)
                            error("VAL-026", id);
                        pushEntity(ie); // pushes
                    } else if (obj instanceof ExternalEntity) {
                        fatal("DOC-021", id);
                    }
                    continue;
                }
            } else {
                mightBeXSpace = false;
                rawCount++;
            }

            if (EntityReader.isSpace(c)) {
                // mightBeXSpace is true only for a character that came from a character reference.
                // Such a tab, newline or carriage return, when referenced in the literal itself,
                // is stored as written, with any pending collapsed space emitted before it.
                if (mightBeXSpace && in == savedIn && c != ' ') {
                    // whitespace given by character reference is kept
                    if (needSpace) {
                        buf.append(' ');
                    }
                    buf.append(c);
                    needSpace = false;
                    continue;
                }

                // non-CDATA values collapse whitespace runs,
                // CDATA values map each whitespace to a space
                if (collapse)
                    needSpace = (buf.length() != 0);
                else
                    buf.append(' ');
                continue;
            }
            // A literal '<' is fatal, including inside entity text, while one from a character
            // reference is allowed. That is why &lt;, whose text is &#60;, works.
            if (!mightBeXSpace && c == '<')
                fatal("DOC-008", "<");
            if (needSpace) {
                buf.append(' ');
            }
            buf.append(c);
            needSpace = false;
        }
    }

    /**
     * [43]   content       ::= CharData? ((element | Reference | CDSect
     *                                      | PI | Comment) CharData?)*
     */
    private int scanContent()
        throws SAXException, IOException {
        // Each call returns one event. A pending empty tag is closed first, so its END comes
        // separately from its START.
        if (inEmptyTag) {
            // an empty tag reports its end element separately
            inEmptyTag = false;

            if (topElement.validator != null)
                topElement.validator.done();
            endElement();
            popElement();

            return StreamParser.END;
        }

        // pop finished entities
        while (in.isEOF()) {
            if (!in.isDocument()) {
                if (in.elementDepth != this.elementDepth)
                    fatal("DOC-016", in.getName());
                if (lexicalHandler != null)
                    lexicalHandler.endEntity(in.getName());
                in = in.pop();
            } else
            if (elementDepth > 0)
                fatal("DOC-011", topElement.name,
                    String.valueOf(topElement.startLine));
        }

        if (in.peekChar('<')) {
            // An end tag read from an entity, at the depth where that entity began, would close an
            // element opened outside it; this is fatal. The name is compared with == against the
            // pooled start-tag name.
            if (in.peekChar('/')) {
                if (!in.isDocument() && in.elementDepth == this.elementDepth)
                    fatal("DOC-016", in.getName());

                String name = in.scanName(strPool);
                if (name != topElement.name)
                    fatal("DOC-010", topElement.name,
                        Integer.valueOf(topElement.startLine));
                in.peekSpaces();
                in.skipChar('>');

                if (topElement.validator != null)
                    topElement.validator.done();
                endElement();
                popElement();

                return StreamParser.END;
            }
            // After '<' the constructs are tried in this order: element, CDATA section, PI,
            // comment. Each expects the '<' to be consumed already.
            if (scanElement())
                return StreamParser.START;
            if (scanCDSect())
                return StreamParser.CDATA;
            if (scanPI(true))
                return StreamParser.PI;
            if (scanComment(true))
                return StreamParser.COMMENT;

            // ill-formed markup
            char c = in.readChar();
            fatal("DOC-012", Character.valueOf(c));
        } else if (in.peekChar('&')) {
            return scanReferenceInContent();
        }
        // Pass in elementValidator's ignoreSpace.
        in.scanCharData(topElement.ignoreSpace, false);
        return StreamParser.CHARS;
    }

    private Element newElement() {
        Element e;
        // Records are reused from a free list linked through parent. init receives the current
        // top, so the namespace scope is inherited before pushElement links the record.
        if (freeElement != null) {
            e = freeElement;
            freeElement = freeElement.parent;
        } else
            e = new Element();
        e.init(topElement);
        return e;
    }

    private void pushElement(Element e) {
        e.parent = topElement;
        topElement = e;
        elementDepth++;
    }

    private void popElement() {
        if (topElement == null)
            throw new InternalError("empty element stack");
        Element e = topElement;
        topElement = topElement.parent;
        elementDepth--;
        // The popped record goes onto the free list. endElement reads topElement, so it must run
        // before popElement.
        e.parent = freeElement;
        freeElement = e;
    }

    /**
     * Get a validator for element's children content.
     *
     * @param element the element object of which the content is to be
     *                validated
     * @return the validator instance
     */
    private ElementValidator getElementValidator(ElementDecl element) {
        // Returns null when not validating, and for ANY content. EMPTY and MIXED validators keep
        // no per-element state and are cached on the declaration. A ChildrenValidator tracks a
        // position in the content model, so a cached one is handed out once and the cache cleared;
        // otherwise a new one is built without caching.
        if (!validation)
            return null;
        ElementValidator validator = element.validator;
        if (validator != null) {
            if (element.type == ElementDecl.CHILDREN)
                element.validator = null;
            return validator;
        }

        switch (element.type) {
        case ElementDecl.EMPTY:
            validator = element.validator = new EmptyValidator();
            break;
        case ElementDecl.CHILDREN:
            validator = new ChildrenValidator(element);
            break;
        case ElementDecl.MIXED:
            validator = element.validator = new MixedValidator(element);
        default:
        }

        return validator;
    }

    /* [18]	CDSect	::= CDStart CData CDEnd */
    private boolean scanCDSect()
        throws SAXException, IOException {
        // Called after '<' has been consumed. The section goes to the reader's scanCharData in
        // CDATA mode, between startCDATA and endCDATA. A false result is fatal and reported with
        // the line where the section began.
        if (!in.peek("![CDATA["))
            return false;
        int line = getLineNumber();
        if (lexicalHandler != null)
            lexicalHandler.startCDATA();
        if (!in.scanCharData(topElement.ignoreSpace, true))
            fatal("DOC-026", String.valueOf(line));
        if (lexicalHandler != null)
            lexicalHandler.endCDATA();
        return true;
    }

    private int scanReferenceInContent()
        throws SAXException, IOException {
        // Reached after '&'. A character reference becomes characters at once, and a supplementary
        // character goes out as one two-char call.
        if (in.isEOF())
            throw new EndOfInputException();
        if (in.peekChar('#')) {
            int value = scanCharRef();
            if (value <= 0xffff) {
                tmpChar[0] = (char)value;
                characters(tmpChar, 0, 1, false);
            } else {
                value -= 0x10000;
                tmpChar[0] = (char)(0xd800 | ((value >> 10) & 0x03ff));
                tmpChar[1] = (char)(0xdc00 | (value & 0x03ff));
                characters(tmpChar, 0, 2, false);
            }
            return StreamParser.CHARS;
        }
        // general entity reference
        String id = in.scanName(strPool);
        if (id == null)
            fatal("DOC-013");
        if (!in.peekChar(';'))
            fatal("DOC-014");
        // An entity is expanded by pushing its reader, recording the current depth on it for the
        // checks in scanContent, and calling scanContent again, so this call returns the first
        // event from the replacement text. Unparsed entities are fatal. A skipped external entity
        // is reported, and scanning continues after the reference.
        Object obj = entities.get(id);
        if (obj == null) {
            fatal("DOC-015", id);
        } else if (obj instanceof InternalEntity) {
            InternalEntity entity = (InternalEntity) obj;
            if (validation && standalone && entity.fromExtSubset)
                error("VAL-026", id);
            pushEntity(entity); // pushes
        } else if (obj instanceof ExternalEntity) {
            ExternalEntity entity = (ExternalEntity) obj;
            if (entity.notation != null)
                fatal("DOC-020", id);
            if (validation && standalone && entity.fromExtSubset)
                error("VAL-026", id);
            if (!externalGeneralEntities) {
                skippedEntity(id);
                return scanContent();
            }
            pushEntity(entity); // pushes
            // An external parsed entity may start with its own text declaration, which is read
            // before its content.
            scanXmlDeclOrTextDecl(false);
        } else
            throw new InternalError();

        in.elementDepth = elementDepth;
        if (lexicalHandler != null)
            lexicalHandler.startEntity(id);
        return scanContent();
    }

    /**
     * [66]  CharRef  ::=  '&#' [0-9]+ ';'
     *                   | '&#x' [0-9a-fA-F]+ ';' [ WFC: legal Char ]
     */
    private int scanCharRef()
        throws SAXException, IOException {
        int value = 0;
        char c;

        // Reads the digits after '&#' up to ';'. For example, &#x41; and &#65; both give 65. Any
        // other character is fatal, and the value must then pass the reader's isValidCharRef.
        if (in.peekChar('x')) { // &#x
            while (true) {
                c = in.readChar();
                if (c >= '0' && c <= '9') {
                    value = (value << 4) + (c - '0');
                } else if (c >= 'a' && c <= 'f') {
                    value = (value << 4) + 10 + (c - 'a');
                } else if (c >= 'A' && c <= 'F') {
                    value = (value << 4) + 10 + (c - 'A');
                } else if (c == ';') {
                    break;
                } else
                    fatal("DOC-024", Character.valueOf(c));
            }
        } else { // &#
            while (true) {
                c = in.readChar();
                if (c >= '0' && c <= '9') {
                    value = (value * 10) + (c - '0');
                } else if (c == ';') {
                    break;
                } else
                    fatal("DOC-024", Character.valueOf(c));
            }
        }
        if (!in.isValidCharRef(value))
            fatal("DOC-022", Integer.toHexString(value));

        return value;
    }

    /**
     * [27]   Misc    ::=   Comment | PI | S
     */
    private void scanMisc()
        throws SAXException, IOException {
        // Loops until neither a comment, a PI nor whitespace was consumed in one pass.
        for (; ; ) {
            if (!scanComment(false) && !scanPI(false) && !in.peekSpaces())
                break;
        }
    }

    /**
     * [15]   Comment  ::=   '<!--' ((Char - '-') | ('-' (Char - '-')))* '-->'
     */
    private boolean scanComment(boolean inContent)
        throws SAXException, IOException {
        // inContent means the caller has already consumed '<'. Text goes to lexicalHandler in
        // chunks of 256 chars, so a long comment can produce several comment calls. Without a
        // handler nothing is buffered. '--' must be followed by '>'.
        if (!in.peek(inContent ? "!--" : "<!--"))
            return false;
        int line = getLineNumber();
        char[] buf = null;
        int len = 0;
        if (lexicalHandler != null)
            buf = new char[256];
        while (true) {
            if (in.isEOF()) {
                // In the external subset, a comment may run past the end of an internal parameter
                // entity. That reader is popped, which is a validity error, and the comment
                // continues in the enclosing text.
                if (inExternalSubset && in.isInternal()) {
                    if (validation)
                        error("VAL-012");
                    in = in.pop();
                    continue;
                }
                fatal("DOC-028", String.valueOf(line));
            }
            char ch = in.readChar();
            if (ch == '-' && in.peekChar('-')) {
                if (in.peekChar('>'))
                    break;
                fatal("DOC-027");
            }
            if (lexicalHandler != null) {
                if (len >= buf.length) {
                    lexicalHandler.comment(buf, 0, len);
                    len = 0;
                }
                buf[len++] = ch;
            }
        }
        if (lexicalHandler != null)
            lexicalHandler.comment(buf, 0, len);
        return true;
    }

    /**
     * [16]   PI        ::=   '<?' PITarget (S (Char* - (Char* '?>' Char*)))? '?>'
     * [17]   PITarget  ::=   Name - (('X' | 'x') ('M' | 'm') ('L' | 'l'))
     */
    private boolean scanPI(boolean inContent)
        throws SAXException, IOException {
        // inContent means '<' has already been consumed. The target xml in any letter case is
        // reserved. The data runs from after the whitespace to '?>'. A PI with no whitespace after
        // its target must close at once, and its data is reported as empty.
        if (!in.peek(inContent ? "?" : "<?"))
            return false;
        int line = getLineNumber();

        String target = in.scanName(strPool);
        if (target == null)
            fatal("DOC-029");
        if ("xml".equalsIgnoreCase(target))
            fatal("DOC-030", target);
        ensureNamespaceWellFormed(target);

        if (in.peekSpaces()) {
            try {
                SBuf buf = new SBuf();
                while (true) {
                    char c = in.readChar();
                    if (c == '?' && in.peekChar('>'))
                        break;
                    buf.append(c);
                }
                processingInstruction(target, buf.toString());
            } catch (EndOfInputException e) {
                fatal("DOC-031", String.valueOf(line));
            }
        } else {
            in.skip("?>");
            processingInstruction(target, "");
        }
        return true;
    }

    /**
     * Stacks a reader over the replacement text on top of the current one. The name lets errors
     * and entity events identify it, and the space entity passes null.
     */
    private void pushEntity(InternalEntity entity)
        throws SAXException, IOException {
        in = new EntityReader(this, entity.value, entity.name, in);
    }

    /**
     * The resolver may substitute the source, and resolveEntity supplies the declared system id
     * when it does not.
     */
    private void pushEntity(ExternalEntity entity)
        throws SAXException, IOException {
        InputSource source = resolveEntity(entity.publicId, entity.systemId);
        in = new EntityReader(this, source, entity.name, in);
    }

    //---------------------------------------------------------------------------

    private String getErrorMessage(String key, Object[] param) {
        // The message bundle is loaded on first use. MessageFormat is applied only when parameters
        // are given.
        if (messages == null)
            messages = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME);
        String msg = messages.getString(key);
        if (param != null)
            msg = MessageFormat.format(msg, param);
        return msg;
    }

    void warning(String key) throws SAXException {
        warning(key, (Object[])null);
    }

    /**
     * Warnings are dropped when no ErrorHandler is set.
     */
    void warning(String key, Object... param) throws SAXException {
        if (errorHandler != null) {
            String msg = getErrorMessage(key, param);
            SAXParseException x = new SAXParseException(msg, this);
            errorHandler.warning(x);
        }
    }

    void error(String key) throws SAXException {
        error(key, (Object[])null);
    }

    /**
     * Errors are recoverable: with an ErrorHandler, parsing continues after the callback unless
     * the callback throws. Without one, the exception is thrown and the parse stops.
     */
    void error(String key, Object... param) throws SAXException {
        String msg = getErrorMessage(key, param);
        SAXParseException x = new SAXParseException(msg, this);
        if (errorHandler != null)
            errorHandler.error(x);
        else
            throw x;
    }

    void fatal(String key) throws SAXException {
        fatal(key, (Object[])null);
    }

    /**
     * Always throws, after notifying the ErrorHandler if there is one, so code after a fatal call
     * does not run.
     */
    void fatal(String key, Object... param) throws SAXException {
        String msg = getErrorMessage(key, param);
        SAXParseException x = new SAXParseException(msg, this);
        if (errorHandler != null)
            errorHandler.fatalError(x);
        throw x;
    }

    //---------------------------------------------------------------------------

    void startDocument() throws SAXException {
        // The locator is handed over before startDocument, so the handler can query positions from
        // the first event on.
        if (contentHandler != null) {
            contentHandler.setDocumentLocator(this);
            contentHandler.startDocument();
        }
    }

    void endDocument() throws SAXException {
        // for validation
        if (validation) {
            // Any LocatorImpl still left in ids marks an IDREF to an ID that never appeared. It is
            // reported at the reference's position, or thrown at once without an ErrorHandler.
            for (String id : ids.keySet()) {
                Object obj = ids.get(id);
                if (obj instanceof Locator) { // not defined id
                    String msg = getErrorMessage("VAL-024", new Object[] { id });
                    SAXParseException x = new SAXParseException(msg, (Locator)obj);
                    if (errorHandler != null)
                        errorHandler.error(x);
                    else
                        throw x;
                }
            }
        }

        if (contentHandler != null) {
            contentHandler.endDocument();
        }
    }

    void startElement(String name, AttributesImpl atts)
        throws SAXException {
        ContentHandler handler = contentHandler;
        if (handler == null)
            return; // short-circuit

        // Without namespace processing, the element and its attributes are passed on with empty
        // URIs and local names.
        if (!namespaceAware) {
            handler.startElement("", "", name, atts);
            return;
        }

        Element element = topElement;
        // The first pass binds xmlns and xmlns:p attributes on the current element and announces
        // each with startPrefixMapping before startElement. The attribute is removed unless
        // namespace-prefixes is on, and i is decremented after a removal so the attribute that
        // shifted into its place is not skipped.
        for (int i = 0; i < atts.getLength(); i++) {
            String qName = atts.getQName(i);
            if (qName.equals("xmlns") || qName.startsWith("xmlns:")) {
                String prefix;
                int pos;
                pos = qName.indexOf(':');
                prefix = (pos == -1) ? DEFAULT_NS_PREFIX :
                        strPool.substring(qName, pos + 1);
                String uri = strPool.add(atts.getValue(i));
                // Prefixes and URIs are pooled, so == against the pooled constants works. xml may
                // bind only to its fixed URI, and that URI to no other prefix. xmlns cannot be
                // declared, and the xmlns URI cannot be bound.
                if (prefix == XML_NS_PREFIX && uri != XML_NS_URI) {
                    fatal("NS-008", XML_NS_PREFIX, XML_NS_URI);
                } else if (uri == XML_NS_URI && prefix != XML_NS_PREFIX) {
                    fatal("NS-007", XML_NS_PREFIX, XML_NS_URI);
                } else if (prefix == XMLNS_ATTRIBUTE) {
                    fatal("NS-006", prefix);
                } else if (uri == XMLNS_ATTRIBUTE_NS_URI) {
                    fatal("NS-007", XMLNS_ATTRIBUTE, XMLNS_ATTRIBUTE_NS_URI);
                }
                element.addNamespace(prefix, uri);
                handler.startPrefixMapping(prefix, uri);
                if (!namespacePrefixes) {
                    atts.removeAttribute(i);
                    i--;
                }
            }
        }

        // An unprefixed element takes the default namespace in scope. A prefixed one needs a
        // bound, non-empty URI. For <p:a xmlns:p="u"> the first pass has already bound p, so uri
        // is u and localName is a.
        int pos = name.indexOf(':');
        if (pos == -1) {
            element.uri = element.getDefaultNamespace();
            element.localName = name;
        } else {
            String prefix = strPool.substring(name, 0, pos);
            String uri = element.getNamespaceURI(prefix);
            if (uri == null || uri.length() == 0) {
                fatal("NS-004", prefix);
            } else if (prefix == XMLNS_ATTRIBUTE) {
                fatal("NS-009", name);
            } else {
                element.uri = uri;
                element.localName = strPool.substring(name, pos + 1);
            }
        }

        // Unprefixed attributes get no namespace, not the default one. When the plain xmlns
        // attribute is kept, it gets the xmlns URI.
        for (int i = 0; i < atts.getLength(); i++) {
            String qName = atts.getQName(i);
            String auri, alocalName;
            if (qName == XMLNS_ATTRIBUTE) {
                auri = XMLNS_ATTRIBUTE_NS_URI;
                alocalName = qName;
            } else {
                pos = qName.indexOf(':');
                if (pos == -1) {
                    auri = NULL_NS_URI;
                    alocalName = qName;
                } else {
                    String prefix = strPool.substring(qName, 0, pos);
                    auri = element.getNamespaceURI(prefix);
                    alocalName = strPool.substring(qName, pos + 1);
                    if (auri == null || auri.length() == 0) {
                        fatal("NS-004", prefix);
                        continue;
                    }
                }
            }

            // Attributes are duplicates when their URI and local name both match, even if the
            // prefixes differ. For example, a:x and b:x are duplicates when a and b are both bound
            // to u. Each attribute is compared with every earlier one.
            for (int j = 0; j < i; j++) {
                if (auri.equals(atts.getURI(j)) && alocalName.equals(atts.getLocalName(j)))
                    fatal("DOC-006", qName);
            }
            atts.setURI(i, auri);
            atts.setLocalName(i, alocalName);
        }

        handler.startElement(element.uri, element.localName, name, atts);
    }

    void endElement() throws SAXException {
        ContentHandler handler = contentHandler;
        if (handler == null)
            return; // short-circuit

        Element element = topElement;
        if (!namespaceAware) {
            handler.endElement("", "", element.name);
        } else {
            handler.endElement(element.uri, element.localName, element.name);
            // endPrefixMapping is sent for each binding this element declared, after its own
            // endElement.
            for (int i = 0, length = element.namespaces.getLength(); i < length; i++) {
                handler.endPrefixMapping(element.namespaces.getPrefix(i));
            }
        }
    }

    void characters(char[] ch, int start, int length, boolean ignorableWs)
        throws SAXException {
        // Zero-length runs are dropped before the validator sees them. Ignorable whitespace
        // reaches the validator as whitespace, and anything else as characters, which EMPTY and
        // children content models reject.
        if (length <= 0)
            return; // short-circuit

        ContentHandler handler = contentHandler;
        Element element = topElement;
        if (ignorableWs) {
            if (element.validator != null)
                element.validator.whitespace();
            if (handler != null)
                handler.ignorableWhitespace(ch, start, length);
        } else {
            if (element.validator != null)
                element.validator.characters();
            if (handler != null) {
                handler.characters(ch, start, length);
            }
        }
    }

    void processingInstruction(String target, String data) throws SAXException {
        if (contentHandler != null) {
            contentHandler.processingInstruction(target, data);
        }
    }

    private void skippedEntity(String name) throws SAXException {
        if (contentHandler != null) {
            contentHandler.skippedEntity(name);
        }
    }

    //---------------------------------------------------------------------------

    /**
     * Allows applications to perform an entity resolution.
     *
     * @return the InputSource from the entity resolver, or one built from
     *         the system id if the resolver is absent or returns null.
     */
    InputSource resolveEntity(String publicId, String systemId)
        throws SAXException, IOException {
        // A resolver result that lacks a system id gets the declared one, so the new reader has a
        // base for resolving its own relative system literals.
        InputSource source = null;
        if (resolver != null)
            source = resolver.resolveEntity(publicId, systemId);
        if (source == null)
            source = new InputSource(systemId);
        else if (source.getSystemId() == null)
            source.setSystemId(systemId);
        return source;
    }

    //---------------------------------------------------------------------------

    /**
     * Base entity declaration.
     */
    private static abstract class EntityDecl extends Markupdecl {
        /**
         * The name of the entity, as used in entity references. For
         * parameter entities, the name is not prefixed with "%".
         */
        String name;
    }

    /**
     * An internal entity declaration. These entities have their values
     * declared within their DTDs.
     */
    private static class InternalEntity extends EntityDecl {

        /** Replacement text of the entity */
        char[] value;

        /**
         * For parameter entities the name is stored without the '%'. The predefined entities and
         * the space entity are built directly with this constructor.
         */
        InternalEntity(String name, char[] value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * An external entity declaration, with URI references.
     */
    private static class ExternalEntity extends EntityDecl {
        /**
         * notation is non-null only for an unparsed (NDATA) entity, which isUnparsedEntity and the
         * content reference check rely on. publicId is null when only SYSTEM was given.
         */
        String publicId;
        String systemId;
        String notation;
    }

    /**
     * Base element declaration.
     */
    private static class ElementDecl extends Markupdecl {
        /** A name of the data element */
        String name; // for identification

        /** The content model of the element */
        int type;

        /** an array of element names that are mixed with PCDATA */
        String[] mixed;

        /** An NFA to validate the content of the element */
        NFA children;

        /** Element content validator */
        ElementValidator validator;

        /** Ignore space */
        boolean ignoreSpace;

        /** A map of AttributeDecl */
        Map<String, AttributeDecl> attributes;

        /** id attribute, if any */
        String id;

        /** type of element */
        static final int UNKNOW = 0;
        /**
         * UNKNOW is the placeholder type for a declaration that an ATTLIST created before any
         * ELEMENT declaration for that name.
         */
        static final int EMPTY = 1;
        static final int ANY = 2;
        static final int MIXED = 3;
        static final int CHILDREN = 4;

        ElementDecl(String name) {
            // Attribute declarations are keyed by pooled names, so an identity map is enough.
            attributes = new IdentityHashMap<String, AttributeDecl>();
            this.name = name;
        }
    }

    /**
     * Base Attribute Decl.
     */
    private static class AttributeDecl extends Markupdecl {
        String name;

        /**
         * values holds the allowed tokens for NOTATION and enumerated types. defaultValue stays
         * null for #REQUIRED and #IMPLIED.
         */
        int type;
        String[] values;
        String defaultValue;

        boolean required;
        boolean fixed;

        /** Type of attribute */
        static final int CDATA = 1;
        static final int ID = 2;
        static final int IDREF = 3;
        static final int IDREFS = 4;
        static final int ENTITY = 5;
        static final int ENTITIES = 6;
        static final int NMTOKEN = 7;
        static final int NMTOKENS = 8;
        static final int NOTATION = 9;
        static final int ENUMERATION = 10;

        private String typeDecl;

        /**
         * Dispatches on the first letter and then matches the name exactly. Unknown names,
         * including lowercase spellings such as cdata, give -1.
         */
        static int forTypeName(String type) {
            switch (type.charAt(0)) {
            case 'C': // CDATA
                if (type.equals("CDATA"))
                    return CDATA;
                break;
            case 'I': // ID, IDREF, IDREFS
                if (type.equals("ID"))
                    return ID;
                if (type.equals("IDREF"))
                    return IDREF;
                if (type.equals("IDREFS"))
                    return IDREFS;
                break;
            case 'E': // ENTITY, ENTITIES
                if (type.equals("ENTITY"))
                    return ENTITY;
                if (type.equals("ENTITIES"))
                    return ENTITIES;
                break;
            case 'N': // NMTOKEN, NMTOKENS, NOTATION
                if (type.equals("NMTOKEN"))
                    return NMTOKEN;
                if (type.equals("NMTOKENS"))
                    return NMTOKENS;
                if (type.equals("NOTATION"))
                    return NOTATION;
                break;
            default:
                break;
            }
            return -1;
        }

        String getTypeDecl() {
            switch (type) {
            case CDATA:
                return "CDATA";
            case ID:
                return "ID";
            case IDREF:
                return "IDREF";
            case IDREFS:
                return "IDREFS";
            case ENTITY:
                return "ENTITY";
            case ENTITIES:
                return "ENTITIES";
            case NMTOKEN:
                return "NMTOKEN";
            case NMTOKENS:
                return "NMTOKENS";
            case NOTATION:
            case ENUMERATION:
                // NOTATION and enumerated types build their SAX type string once and cache it in
                // typeDecl. Values gif and png give NOTATION(gif|png), and tokens a and b give
                // (a|b).
                if (typeDecl == null) {
                    SBuf sb = new SBuf();
                    if (type == NOTATION)
                        sb.append("NOTATION");
                    sb.append('(');
                    assert (values != null && values.length > 0);
                    sb.append(values[0]);
                    for (int i = 1; i < values.length; i++) {
                        sb.append('|');
                        sb.append(values[i]);
                    }
                    sb.append(')');
                    typeDecl = sb.toString();
                }
                return typeDecl;
            default:
                assert(false);
                return null;
            }
        }

        /**
         * With #FIXED, the value travels in the separate defaultValue argument of attributeDecl. A
         * plain default returns null here, leaving only the value.
         */
        String getDefaultDecl() {
            if (required)
                return "#REQUIRED";
            if (fixed)
                return "#FIXED";
            if (defaultValue == null)
                return "#IMPLIED";
            return null;
        }

        /**
         * Returns false when no list was declared, which is the case for every type other than
         * NOTATION and enumerations.
         */
        boolean containsValue(String value) {
            if (values == null) {
                return false;
            }
            for (String v : values) {
                if (v.equals(value)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Defines an element validation validator.
     */
    private static class ElementValidator {
        /**
         * These are callbacks from scanElement, characters and the end-tag paths. The no-op
         * defaults let each subclass override only what its content model restricts.
         */
        public void element(String name) throws SAXException {}

        public void characters() throws SAXException {}

        public void whitespace() throws SAXException {}

        public void done() throws SAXException {}
    }

    /**
     * Validator for elements declared EMPTY.
     */
    private class EmptyValidator extends ElementValidator {

        /**
         * Any child element or character data inside an EMPTY element is an error. Whitespace
         * reported as ignorable, and done, use the inherited no-ops.
         */
        public void element(String name) throws SAXException {
            error("VAL-019");
        }

        public void characters() throws SAXException {
            error("VAL-019");
        }
    }

    /**
     * Validator for mixed content: accepts only the child elements
     * listed in the declaration.
     */
    private class MixedValidator extends ElementValidator {

        private ElementDecl element;

        MixedValidator(ElementDecl element) {
            this.element = element;
        }

        /**
         * Element names are compared with equals against the declared list. A null list, which
         * comes from (#PCDATA), rejects every child, and character data is always accepted.
         */
        public void element(String name) throws SAXException {
            if (element.mixed != null) {
                for (String n : element.mixed) {
                    if (name.equals(n)) {
                        return;
                    }
                }
            }
            error("VAL-020", name);
        }
    }

    /**
     * Validator for element content: runs the child element sequence
     * through the NFA of the content model.
     */
    private class ChildrenValidator extends ElementValidator {

        private ElementDecl element;
        private NFA start,  // Start NFA node
                    end;    // End NFA node
        private NFAState state, new_state;
        private boolean accept;
        private Stack<NFA> stack;

        /**
         * Runs the content-model NFA as a set of current nodes, starting from the epsilon closure
         * of the start node. element moves the set along edges labelled with the child's name and
         * closes it again, and done accepts only if the exit node was reached. For (a,b), the
         * children a then b reach the exit, while only a leaves accept false, so the element is
         * reported.
         */
        ChildrenValidator(ElementDecl element) {
            this.element = element;
            this.start = element.children;
            this.end = start.last;
            stack = new Stack<NFA>();
            state = new NFAState();
            new_state = new NFAState();
            state.add(start);
            e_closure();
        }

        /**
         * Depth-first search over epsilon edges using stack. state.add returns false for nodes
         * already in the set, so the loops made by '*' and '+' terminate. accept is recomputed
         * over the whole closure.
         */
        private void e_closure() {
            if (state.isEmpty()) {
                return;
            }
            for (int i = 0; i < state.size; i++) {
                stack.push(state.get(i));
            }
            accept = false;
            while (!stack.empty()) {
                NFA nfa = stack.pop();
                if (nfa == end) {
                    accept = true;
                }
                if (nfa.edge == NFA.EPSILON) {
                    if (nfa.next != null && state.add(nfa.next)) {
                        stack.push(nfa.next);
                    }
                    if (nfa.next2 != null && state.add(nfa.next2)) {
                        stack.push(nfa.next2);
                    }
                }
            }
        }

        /**
         * Edges are compared with ==, which works because edge labels and element names are both
         * pooled strings. The two NFAState objects swap roles, so no new arrays are made, and the
         * previous set stays in new_state.
         */
        private void move(String edge) {
            NFAState _new = new_state;
            _new.clear();
            for (int i = 0; i < state.size; i++) {
                NFA nfa = state.get(i);
                if (nfa.edge == edge) {
                    _new.add(nfa.next);
                }
            }
            new_state = state;
            state = _new;
        }

        /**
         * Reports an incomplete child sequence. If the declaration currently holds a validator,
         * this one is reset to the start closure and stored there for the next element of this
         * type.
         */
        public void done() throws SAXException {
            if (!accept) {
                error("VAL-021", element.name);
            }
            if (element.validator != null) {
                stack.clear();
                state.clear();
                state.add(start);
                e_closure();
                element.validator = this;
            }
        }

        /**
         * If no node accepts this child, the error is reported and the previous set is restored.
         * Later children are then checked from the position before the rejected one.
         */
        public void element(String name) throws SAXException {
            move(name);
            e_closure();
            if (state.isEmpty()) {
                error("VAL-020", name);
                NFAState tmp = state;
                state = new_state;
                new_state = tmp;
            }
        }

        /**
         * Non-whitespace character data is not allowed in element content.
         */
        public void characters() throws SAXException {
            error("VAL-022", element.name);
        }

        /**
         * In a standalone document, whitespace inside an element whose declaration came from the
         * external subset is a validity error.
         */
        public void whitespace() throws SAXException {
            if (standalone && element.fromExtSubset)
                error("VAL-028");
        }
    }

    /**
     * A small insertion-ordered set of NFA nodes compared by identity. add does a linear scan for
     * duplicates, and the array grows by 10 slots when full. clear only resets size, so the arrays
     * are reused.
     */
    private static class NFAState {
        NFA[] set = new NFA[10];
        int size;

        final boolean isEmpty() {
            return size == 0;
        }

        final boolean add(NFA nfa) {
            for (int i = 0; i < size; i++) {
                if (set[i] == nfa) {
                    return false;
                }
            }
            if (size >= set.length) {
                NFA[] arr = new NFA[set.length + 10];
                System.arraycopy(set, 0, arr, 0, set.length);
                set = arr;
            }
            set[size++] = nfa;
            return true;
        }

        final NFA get(int i) {
            return set[i];
        }

        final void clear() {
            size = 0;
        }
    }

    /**
     * Per-element parsing state.
     */
    private static class Element {
        /**
         * parent links the open-element stack while the record is in use, and the free list after
         * popElement.
         */
        Element parent;
        String name;
        int startLine;
        ElementValidator validator;

        /** Indicates whether this element is ignore space, or false otherwise. */
        boolean ignoreSpace;

        /** Namespace URI and local name, set only when namespaceAware */
        String uri;
        String localName;

        /**
         * namespaces lists only the bindings declared on this element, which endElement uses for
         * endPrefixMapping. defaultNamespace and prefixMap describe the whole scope inherited from
         * the parent. prefixMap is shared with the parent until this element declares a prefix,
         * and is then copied once so the parent's map never changes.
         */
        Namespaces namespaces;
        String defaultNamespace;
        Map<String, String> prefixMap;
        boolean prefixMapDirty;

        Element() {
            namespaces = new Namespaces();
        }

        /**
         * Resets every field for reuse from the free list. Without a parent, the default namespace
         * is "" and there is no prefix map.
         */
        void init(Element parent) {
            this.name = null;
            this.startLine = -1;
            this.validator = null;
            this.ignoreSpace = false;
            this.uri = null;
            this.localName = null;
            if (parent != null) {
                defaultNamespace = parent.defaultNamespace;
                prefixMap = parent.prefixMap;
            } else {
                defaultNamespace = "";
                prefixMap = null;
            }
            prefixMapDirty = false;
            namespaces.clear();
        }

        /**
         * Suppose the parent maps p to u1. A child declaring xmlns:q="u2" copies that map and adds
         * q, and a second declaration on the same child writes into the copy because
         * prefixMapDirty is set. xmlns="u3" only changes defaultNamespace.
         */
        void addNamespace(String prefix, String uri) {
            namespaces.addNamespace(prefix, uri);
            if (prefix.length() == 0) {
                defaultNamespace = uri;
            } else {
                if (prefixMap == null) {
                    prefixMap = new IdentityHashMap<String, String>();
                } else if (!prefixMapDirty) {
                    prefixMap = new IdentityHashMap<String, String>(prefixMap);
                }
                prefixMap.put(prefix, uri);
                prefixMapDirty = true;
            }
        }

        Namespaces getNamespaces() {
            return namespaces;
        }

        String getDefaultNamespace() {
            return defaultNamespace;
        }

        /**
         * xml and xmlns are fixed. A null or empty prefix gives the default namespace, which is ""
         * when none is declared. Other prefixes are looked up in the inherited map, and null means
         * unbound.
         */
        String getNamespaceURI(String prefix) {
            if (prefix == null || prefix.length() == 0) {
                return defaultNamespace;
            }
            if (prefix.equals("xml")) {
                return "http://www.w3.org/XML/1998/namespace";
            }
            if (prefix.equals("xmlns")) {
                return "http://www.w3.org/2000/xmlns/";
            }
            return prefixMap != null ?
                prefixMap.get(prefix.intern()) : null;
        }

        /**
         * The map is searched in its iteration order, so when two prefixes are bound to one URI
         * either may be returned. "" is returned only when no named prefix matches and the URI is
         * the default namespace.
         */
        String getPrefix(String namespaceUri) {
            if (namespaceUri.equals("http://www.w3.org/XML/1998/namespace")) {
                return "xml";
            }
            if (namespaceUri.equals("http://www.w3.org/2000/xmlns/")) {
                return "xmlns";
            }
            if (prefixMap != null) {
                for (Map.Entry<String, String> entry : prefixMap.entrySet()) {
                    if (namespaceUri.equals(entry.getValue())) {
                        return entry.getKey();
                    }
                }
            }
            return namespaceUri.equals(defaultNamespace) ? "" : null;
        }

        /**
         * Collects every prefix in scope bound to the URI, including "" for the default namespace.
         * prefixMap already holds the ancestors' bindings, so only this element is inspected.
         */
        Iterator<String> getPrefixes(String namespaceUri) {
            Set<String> set = null;
            Element element = this;
            {
                if (element.defaultNamespace != null &&
                    namespaceUri.equals(element.defaultNamespace)) {
                    if (set == null) {
                        set = new HashSet<String>();
                    }
                    // the default namespace has the empty prefix
                    set.add("");
                }
                if (element.prefixMap != null) {
                    for (Map.Entry<String, String> entry : element.prefixMap.entrySet()) {
                        if (namespaceUri.equals(entry.getValue())) {
                            if (set == null) {
                                set = new HashSet<String>();
                            }
                            set.add(entry.getKey());
                        }
                    }
                }
            }
            if (set == null) {
                set = Collections.emptySet();
            }
            return set.iterator();
        }
    }

    /**
     * A node of the content-model automaton. edge is an element name to consume, or EPSILON for a
     * free move. next and next2 are its successors, and next2 is used by the forks and loops that
     * choices and indicators add. last is set on a fragment's head and points at its exit node.
     */
    static class NFA {
        String edge;
        NFA next,
            next2;
        NFA last;

        /**
         * This label contains '<', which no XML name can contain, so an == comparison with an
         * element name never matches it.
         */
        final static String EPSILON = "<<EPSILON>>";

        NFA() {
            edge = EPSILON;
        }

        NFA(String edge) {
            this.edge = edge;
        }
    }
}
