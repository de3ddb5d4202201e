/*
 * Builds the JSP syntax tree for a page or include written in XML form by driving a
 * namespace-aware SAX reader, with this object as its content, entity and error handler. parse or
 * parseInclude first sniffs the page encoding from the leading bytes, then the reader's callbacks
 * walk the document: startElement turns each element into a directive, scripting, standard,
 * custom-tag or template node under the current body node, and endElement returns to that node's
 * parent. Character data accumulates in the compilation context's shared text buffer, and
 * textBegin marks where text not yet handed to the tree starts. That text is flushed into the
 * tree, with ${...} expressions split out, before each child element and at each end tag. A
 * tagdependent custom tag switches nested markup to plain template output until it closes.
 */
package com.fensalor.web.jsp.parser;

import com.fensalor.util.FileUtil;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.web.jsp.util.CharBuffer;
import com.fensalor.web.jsp.util.Location;
import com.fensalor.web.jsp.util.Log;
import com.fensalor.web.resources.Resources;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * XML 文件形式的 JSP 页面的解析类。
 */
class JspDocumentParser implements JspParserImpl, ContentHandler, EntityResolver, ErrorHandler {
    private JspCompilationContext context; // JSP 文件编译的上下文信息。
    private TreeMaker treeMaker; // JSP 文件的语法树生成类。
    private CharBuffer textBuf; // JSP 文件的模板内容（java 代码、html 代码）缓冲区。
    private Log log; // 输出日志的执行工具类。
    /**
     * Replaced by the new node on each startElement and set back to that node's parent on each
     * endElement, so it always names the element currently open.
     */
    private Node body; // 当前的语法树节点上下文。
    /**
     * Set only while a custom tag whose body content is tagdependent is open, and cleared when
     * that same node ends.
     */
    private Node tagdepBody; // 标记依赖体。
    /**
     * Set while a jsp:attribute inside tagdependent content is open, so its contents are parsed
     * normally instead of as raw text.
     */
    private Node tagdepAttr; // 标记依赖属性。
    private String currentFile; // 当前解析的文件。
    private Locator locator; // 解析时的文档位置信息。
    /**
     * Everything in textBuf before this index has already been given to the tree or discarded;
     * everything from it onward is pending text.
     */
    private int textBegin; // 解析当前标签的起始位置。
    /**
     * Encoding detected from the page bytes, or null when detection could not read the stream; a
     * pageEncoding attribute is checked against it.
     */
    private String defaultEncoding; // 编码。

    JspDocumentParser(JspCompilationContext context, TreeMaker treeMaker) {
        this.context = context;
        this.treeMaker = treeMaker;
        this.textBuf = context.getTemplateText();
        // The shared buffer may already hold text from earlier parsing, so pending text starts at
        // its current end rather than at zero.
        this.textBegin = textBuf.length();
        this.log = context.getLog();
    }

    /**
     * 解析 XML 形式的 JSP 文件。
     * @param url 要解析的 JSP 文件的统一资源标识符。
     * @param currentFile 当前要解析的文件。
     */
    public void parse(URL url, String currentFile) throws IOException {
        // Top-level pages attach their elements to the tree's root node.
        body = treeMaker.getRootNode();
        this.currentFile = currentFile;
        // Runs before SAX parsing and throws ParseException when the declared and default
        // encodings conflict, so a mismatched page never reaches the reader.
        defaultEncoding = findPageEncoding(url, context.getDefaultEncoding());
        try {
            getXMLReader().parse(url.toString()); // 解析 JSP 文件。
        } catch (SAXParseException e) {
            // A parse exception carries a position, so it is logged against the current locator
            // line before the logged messages are wrapped in a ParseException.
            log.rawError(location(), e.getMessage());
            throw new ParseException(e.getMessage(), log.getLoggedMessages());
        } catch (SAXException e) {
            throw new ParseException(e.getMessage(), log.getLoggedMessages());
        }
        // Tag files get no contentType default; pages get one even when they declare none.
        if (!context.isTagFile()) {
            // Supply the default contentType and charset
            Node.Root rootNode = treeMaker.getRootNode();
            // Example: no contentType gives "text/xml;charset=UTF-8", while "text/html;
            // Charset=ISO-8859-1" is kept as is because the check lowercases before looking for
            // charset=.
            String conType = rootNode.getAttribute("contentType");
            if (conType == null) {
                conType = "text/xml";
            }
            if (conType.toLowerCase().indexOf("charset=") == -1) {
                conType += ";charset=UTF-8";
            }
            rootNode.setAttribute("contentType", conType);
        }
        log.info("XML_FORMED", currentFile);
    }

    /**
     * 解析 JSP 文件中 include 标签的 XML 文件。
     * @param url XML 文件的统一资源标识符。
     * @param currentFile 当前要解析的文件。
     * @param includeNode 包含 include 标签的语法节点。
     */
    public void parseInclude(URL url, String currentFile, Node includeNode)
        throws IOException {
        // Included documents attach to the tree maker's inner node instead of the root, and no
        // contentType defaults are applied for them.
        body = treeMaker.getInnerNode();
        this.currentFile = currentFile;
        defaultEncoding = findPageEncoding(url, context.getDefaultEncoding());
        try {
            getXMLReader().parse(url.toString());
        } catch (SAXParseException e) {
            log.rawError(location(), e.getMessage());
            throw new ParseException(e.getMessage(), log.getLoggedMessages());
        } catch (SAXException e) {
            throw new ParseException(e.getMessage(), log.getLoggedMessages());
        }
    }

    /**
     * 获取 XML 文件的解析实现类。
     */
    private XMLReader getXMLReader() throws ParseException {
        try {
            // A new factory and reader are made for each parse, so no reader state carries over
            // between documents.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            // Namespace awareness supplies the namespaceURI and localName that startElement
            // dispatches on; the namespace-prefixes feature makes xmlns attributes appear in the
            // Attributes list so they can be collected.
            factory.setNamespaceAware(true);
            factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);

            try {
                // 不是所有的 XML 文件解析器都能够理解这个特性。
                factory.setFeature("http://apache.org/xml/features/validation/dynamic", true);
            } catch (Exception e) {
            }

            // Registering this object for all three roles routes document events, external entity
            // lookups and parser diagnostics back into this class.
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(this);
            reader.setEntityResolver(this);
            reader.setErrorHandler(this);
            return reader;
        } catch (ParserConfigurationException e) {
            throw new ParseException(e.toString(), log.getLoggedMessages());
        } catch (SAXException e) {
            throw new ParseException(e.toString(), log.getLoggedMessages());
        }
    }

    /**
     * 从应用资源中解析以 / 开头的外部实体引用。
     */
    public InputSource resolveEntity(String publicId, String systemId)
        throws SAXException {
        InputSource source = null;
        try {
            // Only system ids starting with "/" are resolved against the application's resources;
            // for any other id null is returned, which lets the SAX reader use its own default
            // resolution.
            if (systemId != null && systemId.startsWith("/")) {
                URL url = context.getResource(systemId);
                if (url == null) {
                    // A missing resource becomes a SAXException, which stops the parse instead of
                    // silently skipping the entity.
                    throw new FileNotFoundException(systemId);
                }
                source = new InputSource(url.openStream());
                source.setSystemId(systemId);
                // The entity is recorded as a dependency of the compiled page.
                context.addDependency(systemId);
            }
        } catch (IOException e) {
            throw new SAXException(e.toString());
        }
        return source;
    }

    /**
     * 设置 XML 文档的位置定位器。
     */
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    /**
     * 获取 XML 文档中节点的位置信息。
     */
    private Location location() {
        // Without a locator no position is known, so callers log with a null location.
        if (locator != null) {
            String file = currentFile;
            if (file.startsWith("/")) {
                // The leading slash is dropped from the reported file name, e.g. "/WEB-INF/a.jspx"
                // is reported as "WEB-INF/a.jspx".
                file = file.substring(1);
            }
            return new Location(file, locator.getLineNumber());
        } else {
            return null;
        }
    }

    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    public void startPrefixMapping(String prefix, String uri) {
    }

    public void endPrefixMapping(String prefix) {
    }

    /**
     * 解析 XML 标签的开始位置。
     */
    public void startElement(String namespaceURI, String localName, String qName,
                             Attributes attrs) throws SAXException {
        Location loc = location();
        // The root node takes its location from the first element seen.
        if (body == treeMaker.getRootNode()) {
            body.setLocation(loc);
        }
        // Text pending before this element is flushed into the current node first, so text and
        // child nodes stay in document order.
        processText(body, loc);

        // An element nested in a directive or scripting element is logged as an error, but it is
        // still processed below so parsing can go on.
        if (body instanceof NoBodyNode) {
            log.error(loc, "JSP_TAG_NOT_ALLOWED", qName);
        }

        Map attrmap = new LinkedHashMap();
        Map nsmap = new LinkedHashMap();
        // Attributes are split into ordinary attributes and namespace declarations; LinkedHashMap
        // keeps their document order.
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrQName = attrs.getQName(i);
            if (!attrQName.equals("xmlns")
                && !attrQName.startsWith("xmlns:")) {
                String value = attrs.getValue(i);
                // An attribute written as "%= x %" is rewrapped to "<%= x %>" so it reads as a
                // request-time expression.
                if (value.startsWith("%=") && value.endsWith("%")) {
                    value = "<" + value + ">";
                }
                attrmap.put(attrQName, value);
            } else {
                // "xmlns" yields the empty prefix and "xmlns:c" yields "c", since substring(6)
                // skips the five letters of xmlns and the colon.
                String prefix =
                    attrQName.equals("xmlns") ? "" : attrQName.substring(6);
                String value = attrs.getValue(i);
                // The JSP namespace and tag library URIs are kept out of nsmap, so only other
                // namespaces are passed on with template elements; a tag library is registered
                // here, with its functions, even when none of its tags is used.
                if (value.equals("http://java.sun.com/JSP/Page")) continue;
                if (treeMaker.acceptTag(prefix + ":", value, loc) || treeMaker.isTagLibraryURI(value)) continue;
                nsmap.put(prefix, value);
            }
        }

        // In tagdependent content only jsp:attribute and jsp:body are treated as JSP elements;
        // every other element, including custom tags, becomes template markup.
        if (isTagDependentContent()) {
            if (namespaceURI.equals("http://java.sun.com/JSP/Page")
                && localName.equals("attribute")) {
                body = treeMaker.processTag(
                    body, qName, "http://java.sun.com/JSP/Page", attrmap, loc);
                tagdepAttr = body;
            } else if (namespaceURI.equals("http://java.sun.com/JSP/Page")
                && localName.equals("body")) {
                body = treeMaker.processTag(
                    body, qName, "http://java.sun.com/JSP/Page", attrmap, loc);
            } else {
                body = treeMaker.processDocumentTemplate(
                    body, qName, attrmap, nsmap, loc);
            }
        } else if (namespaceURI.equals("http://java.sun.com/JSP/Page")) {
            if (localName.startsWith("directive.")) {
                // substring(10) removes "directive.", so "directive.page" gives "page".
                String directive = localName.substring(10);
                if (directive.equals("include")) {
                    // The include is parsed under the current body, which is still the directive's
                    // parent because the NoBodyNode is created afterwards.
                    parseIncludeDirective(body, attrmap, loc);
                    // Each directive is wrapped in a NoBodyNode that rejects child elements and
                    // non-whitespace text, and whose getParent lets endElement return to the
                    // enclosing node.
                    body = new NoBodyNode(qName, body, false);
                } else if (directive.equals("taglib")) {
                    // A taglib directive element is reported as an unknown directive; tag
                    // libraries are taken from xmlns declarations instead.
                    log.error(location(), "JSP_UNKNOWN_DIRECTIVE", directive);
                    body = new NoBodyNode(qName, body, false);
                } else {
                    treeMaker.processDirective(directive, attrmap, loc);
                    body = new NoBodyNode(qName, body, false);
                    if (directive.equals("page") || directive.equals("tag")) {
                        // These attributes are applied to the context at once, so text processed
                        // after the directive already sees them; Boolean.valueOf yields false for
                        // anything but "true" in any case.
                        String value = (String)attrmap.get("isELIgnored");
                        if (value != null) {
                            context.setELIgnored(Boolean.valueOf(value));
                        }
                        value = (String)attrmap.get("deferredSyntaxAllowedAsLiteral");
                        if (value != null) {
                            context.setDeferredSyntaxAllowed(Boolean.valueOf(value));
                        }
                        value = (String)attrmap.get("trimDirectiveWhitespaces");
                        if (value != null) {
                            context.setTrimDirectiveWhitespaces(Boolean.valueOf(value));
                        }
                        String enc = (String)attrmap.get("pageEncoding");
                        // A pageEncoding that names a different charset from the one found in the
                        // file bytes is an error, but aliases such as UTF-16LE and UTF-16BE count
                        // as the same.
                        if (enc != null && defaultEncoding != null
                            && !isSameEncoding(enc, defaultEncoding)) {
                            log.error(loc, "ERR_DIFFERENT_ENCODING", enc, defaultEncoding);
                        }
                    }
                }
            } else if (localName.equals("declaration")
                       || localName.equals("expression")
                       || localName.equals("expr")
                       || localName.equals("scriptlet")) {
                // Scripting elements allow text, so their code collects in textBuf until
                // endElement takes it out.
                body = new NoBodyNode(qName, body, true);
                body.setLocation(loc);
            } else {
                body = treeMaker.processTag(
                    body, qName, "http://java.sun.com/JSP/Page", attrmap, loc);
                // For jsp:root, the namespaces left in nsmap after JSP and tag library URIs were
                // removed are recorded on the root node.
                if (body.isType(Node.JSP_ROOT)) {
                    Iterator en = nsmap.entrySet().iterator();
                    while (en.hasNext()) {
                        Map.Entry e = (Map.Entry)en.next();
                        treeMaker.getRootNode().addNamespace(
                            (String)e.getKey(), (String)e.getValue());
                    }
                }
            }
        } else if (treeMaker.acceptTag(qName, namespaceURI, loc)) {
            // 定义在标签库里面的自定义标签。
            body = treeMaker.processTag(
                body, qName, namespaceURI, attrmap, loc);
            // A custom tag whose body content is "tagdependent", compared case-insensitively,
            // starts tagdependent mode for its contents.
            if (body instanceof Node.Tag
                && "tagdependent".equalsIgnoreCase(((Node.Tag)body).getTagInfo().getBodyContent())) {
                assert (tagdepBody == null && tagdepAttr == null);
                tagdepBody = body;
            }
        } else {
            // 作为文本输出的 XML 标签。
            body = treeMaker.processDocumentTemplate(body, qName, attrmap, nsmap, loc);
        }
    }

    /**
     * 处理 include 标签。
     */
    private void parseIncludeDirective(Node parent, Map<String, String> attrMap, Location loc) {
        // The file attribute is required, and an absolute URI is rejected; in both cases nothing
        // is included.
        String file = attrMap.get("file");
        if (file == null) {
            log.error(loc, "JSP_REQUIRED_DIRECTIVE_ATTRIBUTE", "file", "include");
            return;
        }

        // 包含的文件必须是相对于当前文件下的。
        if (FileUtil.isAbsoluteURI(file)) {
            log.error(loc, "JSP_INCLUDE_FILE_NOT_RELATIVE");
            return;
        }

        if (!file.startsWith("/")) {
            // A relative path is resolved against the current file's folder, e.g. "inc.jspx" in
            // "/a/b/page.jspx" becomes "/a/b/inc.jspx" before normalizing.
            String base = currentFile.substring(0, currentFile.lastIndexOf('/') + 1);
            file = base + file;
        }
        String includeFile = FileUtil.normalize(file);

        try {
            URL url = context.getResource(includeFile);
            if (url == null) {
                log.error(loc, "JSP_INCLUDE_FILE_NOT_FOUND", includeFile);
            } else {
                // The included file is parsed by a parser picked for it by JspParser, sharing this
                // tree maker and attaching under the given parent.
                JspParser jspParser = JspParser.getJspParser(context);
                jspParser.parseInclude(treeMaker, parent, url, includeFile);

                // 包含文件的文本已处理，从当前位置继续。
                textBegin = textBuf.length();
                context.addDependency(includeFile);
            }
        } catch (IOException e) {
            // Read failures are logged against the directive's location instead of stopping the
            // parse.
            log.rawError(loc, e.getMessage());
        }
    }

    /**
     * 处理 XML 标签的结束位置，并对语法节点进行验证。
     */
    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException {
        Location loc = location();
        // Inside tagdependent content, any end tag flushes the raw text into its node and
        // validates it; closing the tagdependent tag itself ends the mode.
        if (isTagDependentContent()) {
            processText(body, loc);
            treeMaker.validateTag(body);
            if (body == tagdepBody) {
                tagdepBody = null;
            }
        } else if (body == tagdepAttr) {
            processText(body, loc);
            treeMaker.validateTag(body);
            tagdepAttr = null;
        } else if (namespaceURI.equals("http://java.sun.com/JSP/Page")) {
            if (localName.equals("declaration")) {
                assert (body instanceof NoBodyNode);
                // The code text is everything appended since the element started, since
                // processText never ran inside the scripting element; it becomes a declaration
                // under the real parent, and truncating the buffer keeps it out of template text.
                treeMaker.processDeclaration(
                    body.getParent(), textBuf.getString(textBegin), body.getLocation());
                textBuf.setLength(textBegin);
            } else if (localName.equals("expression")
                       || localName.equals("expr")) {
                assert (body instanceof NoBodyNode);
                treeMaker.processExpression(
                    body.getParent(), textBuf.getString(textBegin), body.getLocation());
                textBuf.setLength(textBegin);
            } else if (localName.equals("scriptlet")) {
                assert (body instanceof NoBodyNode);
                treeMaker.processScriptlet(
                    body.getParent(), textBuf.getString(textBegin), body.getLocation());
                textBuf.setLength(textBegin);
            } else {
                // Other JSP elements flush their text; directive wrappers skip validation because
                // they are placeholders, not real tag nodes.
                processText(body, loc);
                if (!(body instanceof NoBodyNode)) {
                    treeMaker.validateTag(body);
                }
            }
        } else {
            processText(body, loc);
            treeMaker.validateTag(body);
        }
        // Returns to the enclosing node; for a NoBodyNode this is the parent saved when it was
        // created.
        body = body.getParent();
    }

    public void characters(char[] ch, int start, int length) {
        // Character data only accumulates; it reaches the tree when the next element starts or the
        // current one ends.
        textBuf.append(ch, start, length);
    }

    public void processingInstruction(String target, String data) {
        // Processing instructions are kept as template text, e.g. target "t" with data "d" is
        // written as "<?t d?>".
        textBuf.append("<?").append(target);
        if (data != null) {
            textBuf.append(" ").append(data);
        }
        textBuf.append("?>");
    }

    /**
     * Ignorable whitespace is not added to the buffer, so it never reaches the output.
     */
    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    public void skippedEntity(String name) throws SAXException {
    }

    public void warning(SAXParseException e) {
        // Warnings and recoverable errors are logged with the current line and do not stop parsing
        // on their own.
        log.rawWarning(location(), e.getMessage());
    }

    public void error(SAXParseException e) {
        log.rawError(location(), e.getMessage());
    }

    public void fatalError(SAXParseException e) throws SAXException {
        // Fatal errors are only logged here; whether parsing stops is up to the reader.
        log.rawError(location(), e.getMessage());
    }

    private boolean isTagDependentContent() {
        // jsp:attribute inside a tagdependent tag suspends the mode until it closes.
        return tagdepBody != null && tagdepAttr == null;
    }

    private void processText(Node body, Location loc) {
        // Nothing is pending, so there is nothing to flush.
        if (textBuf.length() == textBegin) return;

        boolean whiteSpaceOnly = true;
        for (int i = textBegin; i < textBuf.length(); i++) {
            if (!Character.isWhitespace(textBuf.charAt(i))) {
                whiteSpaceOnly = false;
                break;
            }
        }

        // Text inside a directive is discarded; it is logged as an error unless it is only
        // whitespace.
        if (body instanceof NoBodyNode) {
            if (!((NoBodyNode)body).allowText) {
                if (!whiteSpaceOnly) {
                    log.error(loc, "JSP_TEXT_NOT_ALLOWED");
                }
                textBuf.setLength(textBegin);
                return;
            }
        }
        // Whitespace-only text is dropped, except under a JSP_TEXT node or in tagdependent
        // content, where it is kept as written.
        if (whiteSpaceOnly
                   && !body.isType(Node.JSP_TEXT)
                   && !isTagDependentContent()) {
            textBuf.setLength(textBegin);
            return;
        }

        // With EL ignored or in tagdependent content, all pending text goes into the tree as one
        // template span without scanning for expressions.
        if (context.isELIgnored() || isTagDependentContent()) {
            treeMaker.processTemplateText(body, textBegin, textBuf.length(), loc);
            textBegin = textBuf.length();
        } else {
            processELInTemplateText(body, loc);
        }
    }

    private void processELInTemplateText(Node body, Location loc) {
        char[] buf = textBuf.getValue();
        int i = textBegin;
        int s = 0;
// States of the scanner: START is plain text, BACKSLASH follows "\", DOLLAR follows "$" and HASH
// follows "#".
final int START = 0;
final int BACKSLASH = 1;
final int DOLLAR = 2;
final int HASH = 3;

        while (i < textBuf.length()) {
            char ch = buf[i];
            switch (s) {
            case START:
                if (ch == '$') {
                    s = DOLLAR;
                } else if (ch == '#') {
                    s = HASH;
                } else if (ch == '\\') {
                    s = BACKSLASH;
                }
                ++i;
                break;
            case BACKSLASH:
                if (ch == '$' || ch == '#') {
                    // An escaped "\$" or "\#" loses its backslash; i is not advanced, so after the
                    // shift it points past the now literal "$" or "#". Example: "\${a}" becomes
                    // "${a}" and is kept as text.
                    textBuf.deleteCharAt(i - 1);
                } else {
                    ++i;
                }
                s = START;
                break;
            case DOLLAR:
                if (ch == '{') {
                    // 先输出 EL 之前的文本，再把 EL 表达式从缓冲区中移除。
                    --i;
                    treeMaker.processTemplateText(body, textBegin, i, loc);
                    textBegin = i;
                    int end = parseEL(body, buf, i, textBuf.length(), false, loc);
                    textBuf.delete(i, end);
                    s = START;
                } else {
                    // A "$", "#" or "\" that does not start an expression can still start the next
                    // one, e.g. "$${a}" is read as "$" followed by the expression "${a}".
                    if (ch == '$') {
                        s = DOLLAR;
                    } else if (ch == '#') {
                        s = HASH;
                    } else if (ch == '\\') {
                        s = BACKSLASH;
                    } else {
                        s = START;
                    }
                    ++i;
                }
                break;
            case HASH:
                if (ch == '{') {
                    // A deferred "#{...}" is only checked and skipped; its characters stay in the
                    // buffer and are emitted with the surrounding template text.
                    i = parseEL(body, buf, --i, textBuf.length(), true, loc);
                    s = START;
                } else {
                    if (ch == '$') {
                        s = DOLLAR;
                    } else if (ch == '#') {
                        s = HASH;
                    } else if (ch == '\\') {
                        s = BACKSLASH;
                    } else {
                        s = START;
                    }
                    ++i;
                }
                break;
            default:
                assert (false);
                ++i;
                break;
            }
        }
        // Text after the last expression, or all of it when none was found, is emitted and marked
        // handled.
        treeMaker.processTemplateText(body, textBegin, textBuf.length(), loc);
        textBegin = textBuf.length();
    }

    /**
     * Scans an EL expression up to its closing brace and returns the index after it.
     */
    private int parseEL(Node body, char[] buf, int i, int end, boolean deferred, Location loc) {
        // Deferred expressions are only scanned for their end, so no text is collected for them.
        StringBuffer el = (deferred ? null : new StringBuffer());
        char quote = 0;
        int bak = i;
        while (i < end) {
            char ch = buf[i];
            // Quotes are tracked so that a "}" inside a string literal does not end the
            // expression, e.g. "${a['}']}" ends at its last brace.
            switch (ch) {
            case '"':
                if (quote == 0) {
                    quote = '"';
                } else if (quote == '"') {
                    quote = 0; // Found the closing quote
                }
                break;
            case '\'':
                if (quote == 0) {
                    quote = '\'';
                } else if (quote == '\'') {
                    quote = 0; // Found the closing quote
                }
                break;
            case '}':
                if (quote == 0) {
                    // If a '}' is detected outside of quotes we found an EL
                    if (deferred) {
                        if (!context.deferredSyntaxAllowed()) {
                            log.error(loc, "JSP_DEFERRED_SYNTAX_NOT_ALLOWED");
                        }
                    } else {
                        el.append('}');
                        // The collected text includes the leading "$" and the closing brace, e.g.
                        // "${user.name}", and becomes an EL node under body.
                        treeMaker.processEL(body, el.toString(), loc);
                    }
                    return i + 1;
                }
                break;
            }
            if (!deferred) {
                el.append(ch);
            }
            ++i;
        }
        // No closing brace outside quotes: the error is logged and the scan resumes one character
        // after the start.
        log.error(loc, "JSP_EL_NOT_END");
        return bak + 1;
    }

    /**
     * 根据 JSP 页面前面的内容来确定页面的编码方式。
     * @param url JSP 页面文件的统一资源标识符。
     * @param defaultEnc 预设的默认编码。
     * @return 返回页面文件的真实编码，如果出现冲突则抛出一个异常。
     */
    private String findPageEncoding(URL url, String defaultEnc) throws ParseException {
        // Only the leading bytes are read, enough to find a byte-order mark or an XML declaration.
        int size = context.getLookAHeadSize(); // 根据预设置的 lookAHeadSize 来读取 JSP 文本的前面内容。
        byte[] bytes;
        int n;
        try {
            InputStream is = url.openStream();
            // A size below 1 means no look-ahead size was set, so the bytes available on the
            // stream decide how much is read.
            if (size < 1) {
                size = is.available();
            }
            bytes = new byte[size];
            // One read may return fewer bytes than asked, or -1 for an empty stream;
            // readXmlEncoding treats any count below 4 as no encoding found.
            n = is.read(bytes); // 最多读取 size 个字节。
            is.close();
        } catch (IOException e) {
            // A null result disables the later pageEncoding check in startElement, since that
            // check needs a detected encoding.
            return null;
        }

        String enc;
        try {
            enc = readXmlEncoding(bytes, n);
        } catch (IOException e) {
            // 当上面读取编码方式出现问题时直接禁止更加深入的解析过程。
            return null;
        }
        // The detected encoding wins only when there is no default; if both exist and match, the
        // default's spelling is kept.
        if (enc == null) return defaultEnc;
        if (defaultEnc == null) return enc;
        if (isSameEncoding(defaultEnc, enc)) return defaultEnc;

        // 两种编码类型冲突。
        log.error(null, "ERR_DIFFERENT_ENCODING", enc, defaultEnc);
        throw new ParseException(Resources._T("ERR_COMPILE_ERROR"), log.getLoggedMessages());
    }

    /**
     * 根据统一编码的不同读取方式进行统一格式化。
     */
    private String encodingForRead(String encoding) {
        if (encoding == null) {
            // A missing encoding is compared as ISO-8859-1.
            return "ISO-8859-1"; // 默认的读取方式。
        } else if (encoding.equalsIgnoreCase("UTF-16BE")) {
            // Byte-order variants are merged so that, e.g., UTF-16LE and UTF-16BE compare as
            // equal.
            return "UTF-16"; // 统一使用 UTF-16 读取。
        } else if (encoding.equalsIgnoreCase("UTF-16LE")) {
            return "UTF-16"; // 统一使用 UTF-16 读取。
        } else if (encoding.equalsIgnoreCase("UTF-32BE")) {
            return "UTF-32"; // 统一使用 UTF-32 读取。
        } else if (encoding.equalsIgnoreCase("UTF-32LE")) {
            return "UTF-32"; // 统一使用 UTF-32 读取。
        } else {
            return encoding;
        }
    }

    /**
     * 判断两中不同表示方法的编码是否一致。
     */
    private boolean isSameEncoding(String enc1, String enc2) {
        enc1 = encodingForRead(enc1);
        enc2 = encodingForRead(enc2);
        // Names are equal ignoring case, or either charset lists the other's name among its
        // aliases.
        if (enc1.equalsIgnoreCase(enc2)) return true;

        try {
            Charset chs1 = Charset.forName(enc1);
            for (String alias: chs1.aliases()) {
                if (alias.equalsIgnoreCase(enc2)) return true;
            }
            Charset chs2 = Charset.forName(enc2);
            for (String alias: chs2.aliases()) {
                if (alias.equalsIgnoreCase(enc1)) return true;
            }
        } catch (Exception e) { // Ignored
        }

        return false;
    }

    /**
     * 读取 XML 文件的编码方式。
     */
    private String readXmlEncoding(byte[] bytes, int n) throws IOException {
        // At least four bytes are needed because the checks below look at the first four.
        if (n < 4) return null; // XML 文件中编码方式至少 4 个字节。

        // Masking with 0xFF turns signed bytes into values 0 to 255 so they can be compared with
        // the hex constants.
        int b0 = (int)bytes[0] & 0xFF;
        int b1 = (int)bytes[1] & 0xFF;
        int b2 = (int)bytes[2] & 0xFF;
        int b3 = (int)bytes[3] & 0xFF;

        switch (b0) {
        case 0x00: // The first 4 bytes can be:
                   // 00 00 FE FF UCS-4, big-endian machine
                   // 00 3c 00 3f UTF-16, big-endian
            if (b1 == 0x3c && b2 == 0x00 && b3 == 0x3f) { // 00 3c 00 3f
                // A declaration start found this way gives a charset for decoding it, and
                // parseXmlDecl returns the declared encoding, or null when none is declared.
                return parseXmlDecl(bytes, n, "UTF-16BE");
            } else if (b1 == 0x00 && b2 == 0xFE && b3 == 0xFF) {
                // A byte-order mark alone decides the encoding, so no declaration is read.
                return "UTF-32BE";
            }
            break;

        case 0x3c: // The first 4 bytes can be:
                   // 3c 3f 78 6d (UTF-8, ISO 646, ASCII etc.)
                   // 3c 00 3f 00 (UTF-16, little-endian)
            if (b1 == 0x00 && b2 == 0x3f && b3 == 0x00) { // 3c 00 3f 00
                return parseXmlDecl(bytes, n, "UTF-16LE");
            } else if (b1 == 0x3f && b2 == 0x78 && b3 == 0x6d) {
                return parseXmlDecl(bytes, n, "ISO-8859-1");
            }
            break;

        case 0x4c: // The first 4 bytes can be:
                   // 4C 6F A7 94 EBCDIC (<?xm as in CP037)
            if (b1 == 0x6f && b2 == 0xa7 && b3 == 0x94) { // 4C 6F A7 94
                return parseXmlDecl(bytes, n, "IBM037");
            }
            break;

        case 0xef: // The first 3 bytes can be:
                   // EF BB BF UTF-8
            if (b1 == 0xbb && b2 == 0xbf) {
                return "UTF-8";
            }
            break;

        case 0xfe: // The first 2 bytes can be:
                   // FE FF UTF-16, big-endian
            if (b1 == 0xff) {
                return "UTF-16BE";
            }
            break;

        case 0xff: // The first 4 bytes can be:
                   // FF FE 00 00 UCS-4, little-endian machine
                   // FF FE UTF-16, little-endian
            if (b1 == 0xfe) {
                if (b2 == 0x00 && b3 == 0x00) {
                    return "UTF-32LE";
                }
                return "UTF-16LE";
            }
            break;

        default:
            // No encoding.
            break;
        }
        return null;
    }

    /**
     * 解析 XML 文件中以 <?xml 开始的描述声明。
     */
    private String parseXmlDecl(byte[] bytes, int n, String enc) throws IOException {
        // The bytes are decoded with the provisional charset; the text must begin with "<?xml" or
        // there is no declaration.
        Reader reader = new InputStreamReader(new ByteArrayInputStream(bytes, 0, n), enc);
        if (reader.read() != '<' || reader.read() != '?' ||
            reader.read() != 'x' || reader.read() != 'm' || reader.read() != 'l') {
            return null; // Not an xml declaration
        }

// States of the declaration scanner: START needs whitespace, BEFORE_KEY skips it, IN_KEY reads
// letters, AFTER_KEY waits for "=", BEFORE_VALUE waits for a quote and IN_VALUE reads up to the
// matching quote.
final int START = 0;
final int BEFORE_KEY = 1;
final int IN_KEY = 2;
final int AFTER_KEY = 3;
final int BEFORE_VALUE = 4;
final int IN_VALUE = 5;

        StringBuffer buf = new StringBuffer();
        int state = START;
        String key = null;
        char quote = 0;
        int ch; // 当前解析的字符。
        while ((ch = reader.read()) != -1) {
            switch(state) {
            case START: // 属性之前必须是空白字符。
                if (Character.isWhitespace((char)ch)) {
                    state = BEFORE_KEY;
                } else {
                    return null;
                }
                break;

            case BEFORE_KEY: // XML 声明中的属性键的起始部分。
                if (Character.isWhitespace((char)ch)) {
                    // Whitespace keeps the current state and reads the next character.
                    continue;
                } else if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
                    buf.setLength(0);
                    buf.append((char)ch);
                    state = IN_KEY;
                } else {
                    return null;
                }
                break;

            case IN_KEY: // XML 声明中的属性键的中间部分。
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')) {
                    buf.append((char)ch);
                } else if (ch == '=') {
                    key = buf.toString();
                    state = BEFORE_VALUE;
                } else if (Character.isWhitespace((char)ch)) {
                    key = buf.toString();
                    state = AFTER_KEY;
                } else {
                    return null;
                }
                break;

            case AFTER_KEY: // XML 声明中的属性键的结束部分。
                if (ch == '=') {
                    state = BEFORE_VALUE;
                } else if (Character.isWhitespace((char)ch)) {
                    continue;
                } else {
                    return null;
                }
                break;

            case BEFORE_VALUE: // 属性值的起始部分。
                if (Character.isWhitespace((char)ch)) {
                    continue;
                } else if (ch == '"' || ch == '\'') {
                    quote = (char)ch;
                    buf.setLength(0);
                    state = IN_VALUE;
                } else {
                    return null;
                }
                break;

            case IN_VALUE: // 属性值的内容部分。
                // Example: for <?xml version="1.0" encoding="UTF-8"?> the version value ends back
                // in START, the following space leads to the encoding key, and its value "UTF-8"
                // is returned.
                if (ch == quote) {
                    if (key.equals("encoding")) {
                        return buf.toString();
                    } else {
                        // After a value that is not the encoding, whitespace must follow; so a
                        // declaration that reaches "?>" without an encoding returns null.
                        state = START;
                    }
                } else {
                    buf.append((char)ch);
                }
                break;
            }
        }
        // Input ended inside the declaration, so no encoding was found.
        return null;
    }

    /**
     * 不允许包含子标签的节点。
     */
    static class NoBodyNode extends Node.Error {
        /**
         * Returned by getParent so that endElement returns to the enclosing node even though this
         * node is never added to the tree.
         */
        Node parent;
        /**
         * True for scripting elements, whose code is collected as text; false for directives,
         * where only whitespace is accepted silently.
         */
        boolean allowText;

        NoBodyNode(String tagName, Node parent, boolean allowText) {
            super(tagName);
            this.parent = parent;
            this.allowText = allowText;
        }

        /**
         * Overrides the parent lookup with the node given at construction.
         */
        public Node getParent() {
            return parent;
        }

        /**
         * Does nothing for visitors, so this placeholder adds nothing when the tree is visited.
         */
        public void accept(Node.Visitor v) {
        }
    }
}
