/*
 * Parses JSP page source one character at a time and builds a node tree through TreeMaker. Before
 * reading, it scans a lookahead buffer for a byte order mark and for the first page or tag
 * directive to choose a charset; then a state machine sorts characters into template text,
 * scripting elements, EL, directives and tags. Template text goes into the context's shared
 * CharBuffer, and nodes receive offset ranges into it; the other constructs go to TreeMaker, with
 * recursion for tag bodies. The fields `in`, `nextChar` and `currentFile` are valid only between
 * `openReader` and the `finally` block in `parse`/`parseInclude` that closes the reader. The
 * helpers expect `nextChar` to hold the first unconsumed character, and an early end of input
 * aborts the parse with a ParseException.
 */
package com.fensalor.web.jsp.parser;

import com.fensalor.server.VMOptions;
import com.fensalor.util.FileUtil;
import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.web.jsp.util.CharBuffer;
import com.fensalor.web.jsp.util.Location;
import com.fensalor.web.jsp.util.Log;
import com.fensalor.web.resources.Resources;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 负责扫描和解析jsp页面的字符流，同时验证语法合法性并创建对应的节点。
 */
class JspPageParser implements JspParserImpl {
    /**
     * Charset used for reading when no encoding is known; `encodingForRead` maps null to it.
     */
    public static final String DEFAULT_ENCODING = "ISO-8859-1";

    private JspCompilationContext context;
    private TreeMaker treeMaker;
    private Log log;
    /**
     * Template text of every run is appended here. `processTemplateText` either hands the range
     * from the run start to the current length to TreeMaker, or truncates the buffer back to the
     * run start.
     */
    private CharBuffer textBuf;
    /**
     * Set once any declaration, expression or scriptlet has been parsed, so that a later
     * `language` attribute other than java can be reported.
     */
    private boolean parsedScriptlet = false;
    /**
     * Non-null only while a parse is running; `location()` returns null when it is null.
     */
    private LineNumberReader in;
    private String currentFile;
    /**
     * One-character lookahead shared by all helpers. Delimiter readers leave it on the last
     * character they consumed (for example the '>' of "%>"), so the main loop's next read starts
     * just after the construct.
     */
    private char nextChar;

    /**
     * Prefix of XML-form directives; for example "jsp:directive.page" is handled as the directive
     * "page".
     */
    private static final String JSP_DIRECTIVE = "jsp:directive.";

    JspPageParser(JspCompilationContext context, TreeMaker maker) {
        this.context = context;
        this.treeMaker = maker;
        // Text is appended to the context's buffer rather than a private one, so the offsets
        // passed to TreeMaker all refer to that one buffer.
        textBuf = context.getTemplateText();
        log = context.getLog();
    }

    /**
     * 独立解析一页（非包含页），并生成语法树。
     */
    @Override
    public void parse(URL url, String file) throws IOException {
        // The encoding comes from the lookahead scan (BOM, pageEncoding, or the contentType
        // charset); null means nothing was found, and the context default is used instead.
        Node.Root root = treeMaker.getRootNode();
        String pageEncoding = findPageEncoding(url, context.getDefaultEncoding());
        if (pageEncoding == null)
            pageEncoding = context.getDefaultEncoding();

        try {
            openReader(url, file, pageEncoding);
            root.setLocation(location());
            parse(root);
        } catch (UnsupportedEncodingException ue) {
            log.error(null, "ERR_UNSUPPORTED_ENCODING", pageEncoding);
            return;
        } finally {
            if (in != null) {
                in.close();
                in = null;
            }
        }

        // For pages, the declared charset is appended to the content type unless one is already
        // present; the check ignores case. Example: encoding "UTF-8" and no contentType attribute
        // give "text/html;charset=UTF-8", while "text/html; Charset=GBK" stays as it is.
        if (!context.isTagFile()) {
            String contentType = root.getAttribute("contentType");
            if (contentType == null)
                contentType = "text/html";

            // `pageEncoding` can only still be null here if the context default was null.
            if (pageEncoding == null && VMOptions.strict()) {
                pageEncoding = DEFAULT_ENCODING;
            }

            if (pageEncoding != null && contentType.toLowerCase().indexOf("charset=") == -1) {
                contentType += ";charset=" + pageEncoding;
            }

            root.setAttribute("contentType", contentType);
        }
    }

    /**
     * 解析一个包含页，同时添加到父节点所在树的适当位置。
     */
    @Override
    public void parseInclude(URL url, String file, Node parent) throws IOException {
        // Included content is parsed into the node returned by `getInnerNode`, not into the page
        // root.
        Node.Root inner = treeMaker.getInnerNode();
        String pageEncoding = findPageEncoding(url, context.getDefaultEncoding());
        // The include has no encoding of its own, so the charset is taken from the nearest
        // ancestor. On each node, `pageEncoding` is tried first, then a charset inside
        // `contentType`.
        if (pageEncoding == null) {
            for (Node p = parent; p != null && pageEncoding == null; p = p.getParent()) {
                pageEncoding = p.getAttribute("pageEncoding");
                if (pageEncoding == null) {
                    String contentType = p.getAttribute("contentType");
                    if (contentType != null) {
                        // Example: "text/html; charset=GBK" gives the substring "charset=GBK",
                        // which splits into two parts and yields "GBK". "charset=UTF-8;x=y" splits
                        // into three parts, is ignored, and the walk moves on to the next
                        // ancestor.
                        int i = contentType.toLowerCase().indexOf("charset");
                        if (i != -1) {
                            String[] s = contentType.substring(i).split("=");
                            if (s.length == 2)
                                pageEncoding = s[1].trim();
                        }
                    }
                }
            }
        }
        // If no ancestor gave an encoding, the include is read with the context default.
        if (pageEncoding == null)
            pageEncoding = context.getDefaultEncoding();

        // Reader handling matches the top-level `parse`: errors are logged, and the reader is
        // always closed.
        try {
            openReader(url, file, pageEncoding);
            parse(inner);
        } catch (UnsupportedEncodingException ue) {
            log.error(null, "ERR_UNSUPPORTED_ENCODING", pageEncoding);
            return;
        } finally {
            if (in != null) {
                in.close();
                in = null;
            }
        }
    }

    /**
     * 递归地解析一个字符流，同时填充当前现有的节点。
     */
    private void parse(Node current) throws IOException {
        // The state constants are only distinct ids. TEXT marks the start of a new text run, and
        // TEXT + 1 is the in-text state; it must not equal any other constant.
        final int TEXT = 0;
        final int AFTER_LT = 60;
        final int AFTER_TAG = 62;
        final int AFTER_SLASH = 47;
        final int AFTER_PERCENT = 37;
        final int AFTER_MINUS = 45;
        final int AFTER_BACKSLASH = 92;
        final int AFTER_DOLLAR = 36;
        final int AFTER_BACKSLASH2 = 113;
        final int AFTER_NUMBER = 35;

        // Single-character buffer for the reader. `in.read(tmp)` returns -1 at end of stream,
        // which ends the loop.
        char[] tmp = new char[1];
        int state = TEXT;
        StringBuffer sb = new StringBuffer();
        CharBuffer text = textBuf;
        boolean closing = false;
        int txpos = 0;
        Location txloc = null;
        // One-character push-back: a character that ends a construct without being part of it is
        // stored here and handled again in the new state, without reading from the stream.
        int nextChar1 = -1;

        // The loop runs until end of input or until `parseCloseTag` confirms the closing tag of
        // `current`, which returns from this recursive call.
        while (true) {
            if (nextChar1 != -1) {
                nextChar = (char) nextChar1;
                nextChar1 = -1;
            } else {
                int l = in.read(tmp);
                if (l == -1)
                    break;
                nextChar = tmp[0];
            }

            switch (state) {
                // Records where the new text run starts in the buffer and on which line, then
                // pushes the character back so the TEXT + 1 state handles it.
                case TEXT: {
                    txpos = text.length();
                    txloc = location();
                    //当前字符按普通文本重新处理
                    nextChar1 = nextChar;
                    state = TEXT + 1;
                    break;
                }

                // After '<'. A character that cannot start a tag name means the '<' was ordinary
                // text. Example: "a < b" puts "< " into the text.
                case AFTER_LT: {
                    closing = false;
                    switch (nextChar) {
                        case '%': {
                            state = AFTER_PERCENT;
                            break;
                        }
                        case '/': {
                            state = AFTER_SLASH;
                            break;
                        }
                        case '\\': {
                            state = AFTER_BACKSLASH;
                            break;
                        }
                        default: {
                            if (!(Character.isLetter(nextChar) || nextChar == ':' || nextChar == '_')) {
                                text.append('<');
                                nextChar1 = nextChar;
                                state = TEXT + 1;
                                continue;
                            }

                            sb.setLength(0);
                            sb.append(nextChar);
                            state = AFTER_TAG;
                            break;
                        }
                    }
                    break;
                }

                // "</" followed by a name start begins a closing tag; otherwise "</" is kept as
                // literal text and the character is handled again.
                case AFTER_SLASH: {
                    if (Character.isLetter(nextChar) || nextChar == ':' || nextChar == '_') {
                        closing = true;
                        sb.setLength(0);
                        sb.append(nextChar);
                        state = AFTER_TAG;
                    } else {
                        text.append("</");
                        nextChar1 = nextChar;
                        state = TEXT + 1;
                    }
                    break;
                }

                // Pending text is flushed before a scripting element. The '-' case is the
                // exception: "<%--" is a comment that is dropped without ending the current text
                // run.
                case AFTER_PERCENT: {
                    if (nextChar != '-') {
                        processTemplateText(current, txpos, txloc);
                    }

                    switch (nextChar) {
                        case '=': {
                            // `readToMatch` compares from `nextChar`, so it must first move past
                            // '='. In the default case the character after '%' is already the
                            // first character of the script, as in "<% x %>".
                            nextChar = readNoEOF();
                            parseExpression(current, false, "%>");
                            state = TEXT;
                            break;
                        }
                        case '@': { //directive
                            nextChar = readNoEOF();
                            parseDirective(current, null, false);
                            state = TEXT;
                            break;
                        }
                        case '!': {
                            nextChar = readNoEOF();
                            parseDeclaration(current, false, "%>");
                            state = TEXT;
                            break;
                        }
                        case '-': {
                            state = AFTER_MINUS;
                            break;
                        }
                        default: {
                            // The character after '%' is the first character of the scriptlet
                            // body.
                            parseScriptlet(current, false, "%>");
                            state = TEXT;
                            break;
                        }
                    }
                    break;
                }

                // "<%--" skips everything through the next "--%>" without storing it. Because of
                // the extra read, "<%--%>" does not close the comment; a later "--%>" is needed. A
                // single '-' starts a scriptlet whose leading '-' was already consumed, so it is
                // added back: "<%-i%>" gives the script "-i".
                case AFTER_MINUS: {
                    if (nextChar == '-') {
                        nextChar = readNoEOF();
                        readToMatch("--%>", true);
                        state = TEXT + 1;
                    } else {
                        processTemplateText(current, txpos, txloc);
                        Node.Scriptlet node = (Node.Scriptlet) parseScriptlet(current, false, "%>");
                        node.setScript("-" + node.getScript());
                        state = TEXT;
                    }
                    break;
                }

                // A name is collected until a character that cannot be part of one, and TreeMaker
                // decides whether the name is a tag it handles. If it does not, "<", an optional
                // "/" and the name go back into the text, and the ending character is handled
                // again.
                case AFTER_TAG: {
                    if (Character.isLetterOrDigit(nextChar) || nextChar == '.' || nextChar == '-' || nextChar == '_' || nextChar == ':') {
                        sb.append(nextChar);
                    } else {
                        String tagName = sb.toString();
                        if (treeMaker.acceptTag(tagName, null, txloc)) {
                            if (closing) {
                                // In a closing tag, whitespace before '>' is appended to the name
                                // and the state is kept; `parseCloseTag` receives the trimmed
                                // name.
                                if (nextChar == ' ' || nextChar == '\t' || nextChar == '\r' || nextChar == '\n') {
                                    sb.append(nextChar);
                                    break;
                                }

                                processTemplateText(current, txpos, txloc);
                                // Returning here ends the body of `current` and returns to the
                                // `parseTag` call that opened it. On a mismatch, an error is
                                // logged and parsing continues inside the same node.
                                if (parseCloseTag(tagName.trim(), current))
                                    return;
                            } else {
                                processTemplateText(current, txpos, txloc);
                                // For a tag with a body, `parseTag` recurses into `parse(child)`.
                                // When it returns, the child's closing tag has been consumed.
                                parseTag(tagName, current);
                            }
                            state = TEXT;
                        } else {
                            text.append('<');
                            if (closing) {
                                text.append('/');
                            }
                            text.append(tagName);
                            nextChar1 = nextChar;
                            state = TEXT + 1;
                        }
                    }
                    break;
                }

                // "<\%" gives the literal text "<%" without starting a scripting element; any
                // other "<\" is kept as written.
                case AFTER_BACKSLASH: {
                    text.append('<');
                    if (nextChar == '%') {
                        text.append('%');
                        state = TEXT + 1;
                    } else {
                        text.append('\\');
                        nextChar1 = nextChar;
                        state = TEXT + 1;
                    }
                    break;
                }

                // "#{...}" is copied into the current text run (see `parseEL`) rather than
                // becoming a separate node, so pending text is not flushed and the state returns
                // to TEXT + 1.
                case AFTER_NUMBER: {
                    if (nextChar == '{') {
                        nextChar = readNoEOF();
                        parseEL(current, true);
                        state = TEXT + 1;
                    } else {
                        text.append('#');
                        nextChar1 = nextChar;
                        state = TEXT + 1;
                    }
                    break;
                }

                // "${" flushes pending text and becomes an EL node; the text that follows starts a
                // new run.
                case AFTER_DOLLAR: {
                    if (nextChar == '{') {
                        processTemplateText(current, txpos, txloc);
                        nextChar = readNoEOF();
                        parseEL(current, false);
                        state = TEXT;
                    } else {
                        text.append('$');
                        nextChar1 = nextChar;
                        state = TEXT + 1;
                    }
                    break;
                }

                // "\$" and "\#" give a literal '$' or '#' that cannot start EL. Example: "\${a}"
                // becomes the text "${a}". Any other backslash is kept.
                case AFTER_BACKSLASH2: {
                    if (nextChar == '$' || nextChar == '#') {
                        text.append(nextChar);
                        state = TEXT + 1;
                    } else {
                        text.append('\\');
                        nextChar1 = nextChar;
                        state = TEXT + 1;
                    }
                    break;
                }

                //注：放到后面用switch来实现
                case TEXT + 1: {
                    // '<' is checked before the EL-ignored flag, so tags and scripting stay active
                    // when EL is ignored; only '$', '#' and '\' lose their meaning.
                    if (nextChar == '<') {
                        state = AFTER_LT;
                    } else if (context.isELIgnored()) {
                        text.append(nextChar);
                    } else if (nextChar == '$') {
                        state = AFTER_DOLLAR;
                    } else if (nextChar == '#') {
                        state = AFTER_NUMBER;
                    } else if (nextChar == '\\') {
                        state = AFTER_BACKSLASH2;
                    } else {
                        text.append(nextChar);
                    }
                }
            }
        }

        // Pending text is flushed only if input ended inside a text run.
        if (state == TEXT + 1)
            processTemplateText(current, txpos, txloc);

        // Reaching end of input while `current` is still a nested node means its closing tag never
        // appeared; the error cites the node's start location.
        if (current != treeMaker.getInnerNode()) {
            log.error(location(), "JSP_NO_CLOSS_TAG", current.getTagName(), current.getLocation());
        }
    }

    /**
     * With trimDirectiveWhitespaces on, a run that is empty or all whitespace is removed from the
     * buffer and produces no node. Example: the "\n" between "<%@ page %>" and "<%= x %>". With
     * the option off, every run is passed on, even an empty one.
     */
    private void processTemplateText(Node current, int txpos, Location location) {
        boolean unknown = true;
        if (context.trimDirectiveWhitespaces()) {
            unknown = false;
            for (int i = txpos; i < textBuf.length(); i++) {
                if (!Character.isWhitespace(textBuf.charAt(i))) {
                    unknown = true;
                    break;
                }
            }
            if (!unknown) {
                textBuf.setLength(txpos);
            }
        }

        if (unknown) {
            treeMaker.processTemplateText(current, txpos, textBuf.length(), location);
        }
    }

    /**
     * page/include/taglib Directive。
     */
    private void parseDirective(Node current, String directive, boolean isTag) throws IOException {
        // A null directive means the "<%@ name ..." form, where the name is read as a token; the
        // XML form passes the name taken from the tag.
        if (directive == null) {
            directive = readToken(true);
        }
        boolean page = directive.equals("page");
        boolean tag = directive.equals("tag");
        Location loc = location();

        Map<String, String> attrs = new LinkedHashMap<String, String>();
        boolean empty = false;
        if (isTag) {
            if (nextChar == '/') {
                empty = true;
                nextChar = readNoEOF();
                if (nextChar != '>') {
                    log.error(loc, "JSP_BAD_TAG_FORMAT");
                }
            } else if (nextChar != '>') {
                // In the XML form, `nextChar` is the character right after the tag name; '/' and
                // '>' with no attributes are handled above.
                empty = parseNameValuePairs(attrs, true, page || tag);
            }
        } else {
            empty = parseNameValuePairs(attrs, false, page || tag);
        }

        // Page and tag directives may repeat attributes. These flags are applied to the context at
        // once, so they affect the rest of this parse. For example, isELIgnored="true" makes later
        // '$' plain text. `Boolean.valueOf` treats any value other than "true" (in any case) as
        // false.
        if (page || tag) {
            if (attrs.containsKey("isELIgnored")) {
                context.setELIgnored(Boolean.valueOf(attrs.get("isELIgnored")));
            }
            if (attrs.containsKey("deferredSyntaxAllowedAsLiteral")) {
                context.setDeferredSyntaxAllowed(Boolean.valueOf(attrs.get("deferredSyntaxAllowedAsLiteral")));
            }
            if (attrs.containsKey("trimDirectiveWhitespaces")) {
                context.setTrimDirectiveWhitespaces(Boolean.valueOf(attrs.get("trimDirectiveWhitespaces")));
            }
            if (attrs.containsKey("eliteKeywordsAllow")) {
                context.setEliteKeywordsAllow(Boolean.valueOf(attrs.get("eliteKeywordsAllow")));
            }
            if (attrs.containsKey("language")) {
                // The language is checked against scripting only when a scripting element has
                // already been parsed.
                if (parsedScriptlet && !attrs.get("language").equals("java")) {
                    log.error(loc, "JSP_NON_JAVA_LANGUAGE");
                }
            }
        }

        if ("include".equals(directive)) {
            parseIncludeDirective(current, attrs, loc);
        } else {
            treeMaker.processDirective(directive, attrs, loc);
        }

        // An XML directive must have an empty body. The body is parsed into a separate node and
        // then discarded, and any content in it is reported.
        if (isTag && !empty) {
            Node.Error err = new Node.Error(JSP_DIRECTIVE + directive);
            err.setLocation(loc);
            parse(err);
            if (!err.isDeepEmpty()) {
                log.error(loc, "JSP_DIRECTIVE_BODY_NOT_EMPTY");
            }
        }
    }

    /**
     * A relative file is resolved against the directory of the current file and then normalized.
     * Example: current "/a/b.jsp" and file "c.jspf" give "/a/c.jspf". The included content is
     * parsed under `parent`, and the file is recorded as a dependency.
     */
    private void parseIncludeDirective(Node parent, Map<String, String> attrs, Location loc) throws IOException {
        String file = attrs.get("file");
        if (file == null) {
            log.error(loc, "JSP_REQUIRED_DIRECTIVE_ATTRIBUTE", "file", "include");
            return;
        }

        // A file for which `FileUtil.isAbsoluteURI` returns true is rejected.
        if (FileUtil.isAbsoluteURI(file))
            log.error(loc, "JSP_INCLUDE_FILE_NOT_RELATIVE");
        else {
            if (!file.startsWith("/")) {
                file = currentFile.substring(0, currentFile.lastIndexOf('/') + 1) + file;
            }
            file = FileUtil.normalize(file);
            URL url = context.getResource(file);
            if (url == null)
                log.error(loc, "JSP_INCLUDE_FILE_NOT_FOUND", file);
            else {
                JspParser.getJspParser(context).parseInclude(treeMaker, parent, url, file);
                context.addDependency(file);
            }
        }
    }

    /**
     * `readToMatch` returns the body without the delimiter. Only the "<%!" form gets `unescape`;
     * the XML form's text is kept as it is.
     */
    private Node parseDeclaration(Node parent, boolean isXML, String delims) throws IOException {
        parsedScriptlet = true;
        Location loc = location();
        String script = readToMatch(delims);
        if (!isXML) {
            script = unescape(script);
        }
        return treeMaker.processDeclaration(parent, script, loc);
    }

    /**
     * Handled like declarations: the body is read up to "%>" or up to the XML closing tag.
     */
    private Node parseExpression(Node parent, boolean isXML, String delims) throws IOException {
        parsedScriptlet = true;
        Location loc = location();
        String script = readToMatch(delims);
        if (!isXML) {
            script = unescape(script);
        }
        return treeMaker.processExpression(parent, script, loc);
    }

    /**
     * Handled like declarations, except that the text also goes through
     * `ScriptEscaper.escapeScript` before the node is made.
     */
    private Node parseScriptlet(Node parent, boolean isXML, String delims) throws IOException {
        parsedScriptlet = true;
        Location loc = location();
        String script = readToMatch(delims);
        if (!isXML) {
            script = unescape(script);
        }
        script = ScriptEscaper.escapeScript(script);
        return treeMaker.processScriptlet(parent, script, loc);
    }

    /**
     * Called with `nextChar` on the first character after '{'. Quotes are tracked so that a '}'
     * inside a string literal does not end the expression: "${a['}']}" ends at the last '}'. A
     * quote of the other kind inside a string does not change the state.
     */
    private void parseEL(Node parent, boolean deferredImmediate) throws IOException {
        Location loc = location();
        StringBuffer buf = deferredImmediate ? null : new StringBuffer();
        char last = 0;
        // Deferred "#{...}" is written straight into the text buffer. Immediate "${...}" is
        // collected, including its braces, and becomes an EL node.
        if (deferredImmediate) {
            textBuf.append("#{");
        } else {
            buf.append("${");
        }

        while (true) {
            switch (nextChar) {
                case '\'':
                    if (last == 0)
                        last = '\'';
                    else if (last == '\'')
                        last = 0;
                    break;

                case '"':
                    if (last == 0)
                        last = '"';
                    else if (last == '"')
                        last = 0;
                    break;

                case '}':
                    if (last == 0) {
                        if (deferredImmediate) {
                            textBuf.append('}');
                            // The deferred text is already in the buffer when the error is logged,
                            // and parsing goes on.
                            if (!context.deferredSyntaxAllowed()) {
                                log.error(loc, "JSP_DEFERRED_SYNTAX_NOT_ALLOWED");
                            }
                        } else {
                            buf.append('}');
                            treeMaker.processEL(parent, buf.toString(), loc);
                        }
                        return;
                    }
            }

            if (deferredImmediate) {
                textBuf.append(nextChar);
            } else {
                buf.append(nextChar);
            }

            nextChar = readNoEOF();
        }
    }


    /**
     * Called with `nextChar` on the character that ended the tag name. "/>" marks an empty
     * element; otherwise `parseNameValuePairs` reads the attributes and reports whether they ended
     * with "/>".
     */
    private void parseTag(String tag, Node parent) throws IOException {
        if (tag.startsWith(JSP_DIRECTIVE)) {
            parseDirective(parent, tag.substring(JSP_DIRECTIVE.length()), true);
            return;
        }

        Location loc = location();
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        boolean empty = false;
        if (nextChar == '/') {
            empty = true;
            nextChar = readNoEOF();
            if (nextChar != '>') {
                log.error(loc, "JSP_BAD_TAG_FORMAT");
            }
        } else if (nextChar != '>') {
            empty = parseNameValuePairs(attrs, true, false);
        }

        // XML scripting elements take no attributes. Their body is read verbatim up to the exact
        // closing tag; the extra read first moves past the '>' of the start tag.
        if (tag.equals("jsp:declaration")) {
            if (attrs.size() != 0) {
                log.error(loc, "JSP_ELEMENT_HAS_NO_ATTRIBUTES", tag);
            }
            if (!empty) {
                nextChar = readNoEOF();
                parseDeclaration(parent, true, "</jsp:declaration>");
            }
        } else if (tag.equals("jsp:expression")) {
            if (attrs.size() != 0) {
                log.error(loc, "JSP_ELEMENT_HAS_NO_ATTRIBUTES", tag);
            }
            if (!empty) {
                nextChar = readNoEOF();
                parseExpression(parent, true, "</jsp:expression>");
            }
        } else if (tag.equals("jsp:expr")) {
            if (attrs.size() != 0) {
                log.error(loc, "JSP_ELEMENT_HAS_NO_ATTRIBUTES", tag);
            }
            if (!empty) {
                nextChar = readNoEOF();
                parseExpression(parent, true, "</jsp:expr>");
            }
        } else if (tag.equals("jsp:scriptlet")) {
            if (attrs.size() != 0) {
                log.error(loc, "JSP_ELEMENT_HAS_NO_ATTRIBUTES", tag);
            }
            if (!empty) {
                nextChar = readNoEOF();
                parseScriptlet(parent, true, "</jsp:scriptlet>");
            }
        } else {
            // For other tags, an empty element is validated at once. A body whose tag info says
            // "tagdependent" (in any case) is taken as raw text up to the exact "</name>", with no
            // nested parsing. Any other body is parsed recursively, and `parseCloseTag` validates
            // the tag.
            Node current = treeMaker.processTag(parent, tag, null, attrs, loc);
            if (empty) {
                treeMaker.validateTag(current);
            } else {
                boolean tagDependent = false;
                if (current instanceof Node.Tag) {
                    tagDependent = ("tagdependent").equalsIgnoreCase(
                            ((Node.Tag) current).getTagInfo().getBodyContent());
                }
                if (tagDependent) {
                    nextChar = readNoEOF();
                    readTextToMatch(current, "</" + current.getTagName() + ">");
                    treeMaker.validateTag(current);
                } else {
                    parse(current);
                }
            }
        }
    }

    /**
     * Returns true only when the name equals the open node's tag name; the caller then ends that
     * node. A closing tag at root level or with a different name is logged and returns false, and
     * its characters are not kept as text.
     */
    private boolean parseCloseTag(String tag, Node parent) {
        if (nextChar != '>') {
            log.error(location(), "JSP_NO_GT_IN_CLOSE_TAG", tag);
        }

        if (parent == null || parent.isType(Node.ROOT)) {
            log.error(location(), "JSP_NO_START_TAG", tag);
            return false;
        } else {
            if (!tag.equals(parent.getTagName())) {
                log.error(location(), "JSP_CLOSE_TAG_NOT_MATCH", tag, parent.getTagName());
                return false;
            } else {
                treeMaker.validateTag(parent);
                return true;
            }
        }
    }

    /**
     * 读取下一个token，遇到空格或特殊字符结束。
     * @param skipWhiteSpace 是否忽略前面的空格？
     */
    private String readToken(boolean skipWhiteSpace) throws IOException {
        // Stops at the first character that is not a Java identifier part and leaves it in
        // `nextChar`. The result is empty if no such character comes first. Example: "<%@page x"
        // gives "page".
        StringBuffer buf = new StringBuffer();
        if (skipWhiteSpace) {
            while (Character.isWhitespace(nextChar))
                nextChar = readNoEOF();
        }

        while (Character.isJavaIdentifierPart(nextChar)) {
            buf.append(nextChar);
            nextChar = readNoEOF();
        }
        return buf.toString();
    }

    /**
     * 解析所有的属性。
     *
     */
    private boolean parseNameValuePairs(Map<String, String> attrs, boolean inTag, boolean ignoreDupAttrs) throws IOException {
        // Leaves the loop only by returning: true at "/>" (an empty element), false at '>' or at
        // the "%>" of a directive. An attribute with an empty name is reported, and its value is
        // read but not stored.
        StringBuffer buf = new StringBuffer();

        //parse all attributes
        while (true) {
            //搜索"=>"或">"
            for (; ; ) {
                if (Character.isWhitespace(nextChar)) {
                    nextChar = readNoEOF();
                    continue;
                }

                if (inTag) {
                    if (nextChar == '>') {
                        return false;
                    } else if (nextChar == '/') {
                        nextChar = readNoEOF();
                        if (nextChar == '>') {
                            return true;
                        } else {
                            log.error(location(), "JSP_NO_GT_AFTER_SLASH");
                            return true;
                        }
                    }
                } else {
                    if (nextChar == '%') {
                        nextChar = readNoEOF();
                        if (nextChar == '>')
                            return false; //empty directive
                        log.error(location(), "JSP_NO_GT_AFTER_PERCENT");
                        return false;
                    } else if (nextChar == '>') {
                        log.error(location(), "JSP_BAD_TAG_FORMAT");
                        return false;
                    }
                }
                break;
            }

            //读取属性名
            buf.setLength(0);
            // A name starts with a Java identifier start and may go on with identifier parts, '-'
            // and ':'. A '.' is reported but kept in the name.
            String name;
            if (Character.isJavaIdentifierStart(nextChar)) {
                buf.append(nextChar);

                for (; ; ) {
                    nextChar = readNoEOF();
                    if (Character.isJavaIdentifierPart(nextChar) || nextChar == '-' || nextChar == ':') {
                        buf.append(nextChar);
                    } else if (nextChar == '.') {
                        buf.append(nextChar);
                        log.error(location(), "JSP_ILLEGAL_ATTRIBUTE_NAME_CHAR", nextChar);
                    } else {
                        break;
                    }
                }
            }
            name = buf.toString();
            if (name.length() == 0) {
                log.error(location(), "JSP_BAD_TAG_FORMAT");
            }

            //读取直到"="键值
            boolean eqRead = false;
            while (Character.isWhitespace(nextChar) || nextChar == '=') {
                if (nextChar == '=') {
                    if (eqRead == false)
                        eqRead = true;
                    else
                        break;
                }
                nextChar = readNoEOF();
            }

            if (eqRead == false)
                log.error(location(), "JSP_NO_EQ_IN_NAME_VALUE_PAIR");

            // An unquoted value is reported but still read. `pending` makes the loop use the
            // current character first instead of reading past it.
            char quoteChar = 0;
            if (nextChar != '"' && nextChar != '\'') {
                log.error(location(), "JSP_ATTRIBUTE_VALUE_NOT_QUOTED");
            } else {
                quoteChar = nextChar;
            }

            //读取value值
            buf.setLength(0);
            boolean pending = quoteChar == 0;
            for (; ; ) {
                if (pending)
                    pending = false;
                else
                    nextChar = readNoEOF();
                if (nextChar == '\\') {
                    nextChar = readNoEOF();
                    if (nextChar == '\'' || nextChar == '"' || nextChar == '\\') {
                        buf.append(nextChar);
                    } else {
                        buf.append('\\').append(nextChar);
                    }
                } else if (quoteChar == 0) {
                    if (nextChar == '\'' || nextChar == '"') {
                        nextChar = readNoEOF();
                        break;
                    } else if (Character.isWhitespace(nextChar)) {
                        break;
                    } else if (nextChar == '>' || nextChar == (inTag ? '/' : '%')) {
                        break;
                    } else {
                        buf.append(nextChar);
                    }
                } else {
                    if (nextChar == quoteChar) {
                        nextChar = readNoEOF();
                        break;
                    } else if (nextChar == '<') {
                        char nc = readNoEOF();
                        if (nc == '%') {
                            char nnc = readNoEOF();
                            if (nnc == '=') {
                                buf.append(nextChar).append(nc);
                                nextChar = nnc;
                                String value = readToMatch("%>");
                                buf.append(value).append("%>");
                            } else {
                                buf.append(nextChar).append(nc).append(nnc);
                            }
                        } else if (nc == quoteChar) {
                            buf.append(nextChar);
                            nextChar = readNoEOF();
                            break;
                        } else {
                            buf.append(nextChar).append(nc);
                        }
                    } else {
                        buf.append(nextChar);
                    }
                }
            }

            // Where duplicates are allowed, repeated import values are joined, so import="a"
            // import="b" gives "a,b". Other repeats must have the same value. Where duplicates are
            // not allowed, the error is logged and the later value still replaces the earlier one.
            if (name.length() != 0) {
                if (attrs.containsKey(name) && !ignoreDupAttrs) {
                    log.error(location(), "JSP_DUPLICATE_ATTRIBUTE", name);
                } else if (attrs.containsKey(name)) {
                    String value = attrs.get(name);
                    if (name.equals("import")) {
                        buf.insert(0, ',').insert(0, value);
                    } else {
                        if (!value.equals(buf.toString()))
                            log.error(location(), "JSP_DUPLICATE_ATTRIBUTE", name);
                    }
                }
                attrs.put(name, buf.toString());
            }
        }
    }

    /**
     * 读取字符流，直至match中的函数为止。
     */
    private String readToMatch(String match) throws IOException {
        return readToMatch(match, false);
    }

    /**
     * Partial matches are tracked. On a mismatch after k matched characters, `matchPrefix` gives
     * how far to shift; the shifted-out characters go to the output, and `nextChar` is checked
     * again without reading. Example: match "%>" with input "a%%>" returns "a%". On success,
     * `nextChar` is left on the last character of the match. With `disregard` set, nothing is
     * stored and null is returned.
     */
    private String readToMatch(String match, boolean disregard) throws IOException {
        int index = 0;
        StringBuffer buf = disregard ? null : new StringBuffer();
        for (; ; ) {
            if (nextChar == match.charAt(index)) {
                index++;
                if (index == match.length())
                    break;
                nextChar = readNoEOF();
            } else {
                if (index > 0) {
                    int i = matchPrefix(match, index, nextChar);
                    if (!disregard)
                        buf.append(match.substring(0, i));
                    index -= i;
                } else {
                    if (!disregard)
                        buf.append(nextChar);
                    nextChar = readNoEOF();
                }
            }
        }

        return disregard ? null : buf.toString();
    }

    /**
     * Same matching as `readToMatch`, but the characters go into the shared text buffer and become
     * one template text node. The location is taken at the start of the body.
     */
    private Node readTextToMatch(Node parent, String match) throws IOException {
        int index = 0;
        int txpos = textBuf.length();
        Location loc = location();

        for (; ; ) {
            if (nextChar == match.charAt(index)) {
                index++;
                if (index == match.length())
                    break;
                nextChar = readNoEOF();
            } else {
                if (index > 0) {
                    int i = matchPrefix(match, index, nextChar);
                    textBuf.append(match.substring(0, i));
                    index -= i;
                } else {
                    textBuf.append(nextChar);
                    nextChar = readNoEOF();
                }
            }
        }

        return treeMaker.processTemplateText(parent, txpos, textBuf.length(), loc);
    }

    /**
     * KMP算法，简单说就是：现掉转i遍跳过符合的数量，若相同就说明匹配开始部分是可以抛弃的，如"ABCA"跳到"CA"；
     * 然后根据当前字符返回跳过的数量。
     */
    private static int matchPrefix(String str, int maxLen, char end) {
        // Returns the smallest shift i such that the last maxLen - i matched characters equal the
        // start of `str` and `end` continues that start; if none fits, it returns maxLen. Example:
        // "--%>", maxLen 2, end '-' gives 1, so for the input "---%>" one '-' is output and
        // matching goes on.
        int i = 1;
        for (; i < maxLen; i++) {
            if (str.substring(i, maxLen).equals(str.substring(0, maxLen - i))
                    && end == str.charAt(maxLen - i))
                break;
        }
        return i;
    }

    /**
     * End of input inside a construct is fatal: the error is logged and a ParseException carrying
     * all logged messages unwinds the parse.
     */
    private char readNoEOF() throws IOException {
        int nextChar = in.read();
        if (nextChar == -1) {
            log.error(location(), "JSP_UNEXPECTED_EOF");
            throw new ParseException(Resources._T("JSP_UNEXPECTED_EOF"), log.getLoggedMessages());
        }
        return (char) nextChar;
    }

    /**
     * Removes the backslash from each "%\>", so a script can contain "%>" literally. Example:
     * "a%\>b" becomes "a%>b". Scripts without the sequence are returned unchanged.
     */
    private String unescape(String script) {
        if (script.indexOf("%\\>") == -1)
            return script;

        StringBuffer sb = new StringBuffer();
        int begin = 0;
        for (; ; ) {
            int i = script.indexOf("%\\>", begin);
            if (i == -1) {
                sb.append(script.substring(begin));
                break;
            } else {
                i++;
                sb.append(script.substring(begin, i));
                begin = i + 1;
            }
        }

        return sb.toString();
    }

    /**
     * LineNumberReader counts from 0, so 1 is added. A leading '/' is removed, so "/a/b.jsp" is
     * reported as "a/b.jsp".
     */
    private Location location() {
        if (in == null)
            return null;

        String file = currentFile;
        if (file.startsWith("/"))
            file = file.substring(1);
        return new Location(file, in.getLineNumber() + 1);
    }

    /**
     * For UTF-8, a leading EF BB BF is skipped so that the mark is not decoded into the template
     * text. mark(3) and reset rewind the stream when the bytes are not a BOM, and a
     * BufferedInputStream is used if the stream cannot mark.
     */
    private void openReader(URL url, String file, String encoding) throws IOException {
        encoding = encodingForRead(encoding);

        InputStream stream = url.openStream();
        if (encoding.equalsIgnoreCase("UTF-8") || encoding.equalsIgnoreCase("UTF8")) {
            if (!stream.markSupported())
                stream = new BufferedInputStream(stream);
            stream.mark(3);
            int i = stream.read(), j = stream.read(), k = stream.read();
            if (i != 0xEF || j != 0xBB || k != 0xBF)
                stream.reset(); //not a BOM, rewind
        }
        // If the charset is unsupported, the stream is closed before rethrowing; the caller logs
        // the error.
        try {
            in = new LineNumberReader(new InputStreamReader(stream, encoding));
        } catch (UnsupportedEncodingException e) {
            stream.close();
            throw e;
        }
        // `currentFile` is set only after the reader exists; `location()` and include resolution
        // depend on it.
        currentFile = file;
        log.info("PARSE_FILE_ENCODING", file, encoding);
    }

    /**
     * 查找JSP pageEncoding属性或BOM前缀，禁止出现矛盾情况，以及解析第一个有意义的Page指令，看是否存在contentType编码。
     *
     * @param defaultEncoding 默认编码。
     */
    private String findPageEncoding(URL url, String defaultEncoding) throws ParseException {
        // Reads up to the configured lookahead size, or `available()` bytes when the size is below
        // 1, with a single read. An I/O error here returns null, and the caller falls back to the
        // default.
        byte[] buf;
        int lookAHeadSize = context.getLookAHeadSize();
        int len;

        try {
            InputStream in = url.openStream();
            if (lookAHeadSize < 1) {
                lookAHeadSize = in.available();
            }
            buf = new byte[lookAHeadSize];
            len = in.read(buf);
            in.close();
        } catch (IOException ex) { //ignore
            return null;
        }

        try {
            String bomEncoding = readBOM(buf, len);
            // For tag files, a BOM wins, and a tag directive's pageEncoding that contradicts it is
            // fatal; without a BOM, the declared encoding is returned, possibly null.
            if (context.isTagFile()) {
                String pageEncoding = readPageEncoding(buf, len, bomEncoding);
                if (bomEncoding != null) {
                    reportEncodingError(bomEncoding, pageEncoding);
                    return bomEncoding; //优先BOM编码
                } else {
                    return pageEncoding;
                }
            }

            // Pages are scanned in the BOM charset if there is one; otherwise the default is used
            // to find the declaration.
            String pageEncoding;
            if (bomEncoding != null) {
                pageEncoding =  readPageEncoding(buf, len, bomEncoding);
            } else {
                pageEncoding =  readPageEncoding(buf, len, defaultEncoding); //use the default encoding to read first
            }

            // With a BOM, both the default and the declared encoding must agree with it, or
            // compilation stops with a ParseException.
            if (bomEncoding != null) {
                reportEncodingError(bomEncoding, defaultEncoding);
                reportEncodingError(bomEncoding, pageEncoding);
                return bomEncoding; //BOM优先
            } else
                if (pageEncoding == null) {
                    //此处pe为空时，应该用默认编码，暂不支持，直接使用默认编码
                    return null;
                } else {
                    // Without a BOM, the declaration wins over the default and only a warning is
                    // logged. Example: default "UTF-8" with pageEncoding "GBK" returns "GBK".
                    if (defaultEncoding != null && !isSameEncoding(defaultEncoding, pageEncoding)) {
                        log.warning(null, "ERR_DIFFERENT_ENCODING", defaultEncoding, pageEncoding);
                    }
                    return pageEncoding; //pageEncoding优先
                }
        } catch (ParseException ex) {
            throw ex;
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * 去掉N-byte版本后缀。
     */
    private String encodingForRead(String encoding) {
        // The explicit byte-order forms map to UTF-16 and UTF-32, so the decoder chooses the byte
        // order. For UTF-16, that means the stream's BOM.
        if (encoding == null) {
            return DEFAULT_ENCODING;
        }

        if (encoding.equalsIgnoreCase("UTF-16BE")) {
            encoding = "UTF-16";
        } else if (encoding.equalsIgnoreCase("UTF-16LE")) {
            encoding = "UTF-16";
        } else if (encoding.equalsIgnoreCase("UTF-32BE")) {
            encoding = "UTF-32";
        } else if (encoding.equalsIgnoreCase("UTF-32LE")) {
            encoding = "UTF-32";
        }
        return encoding;
    }

    /**
     * Both names are normalized first, so "UTF-16LE" and "UTF-16" count as the same. Aliases are
     * then compared both ways: "UTF8" matches "UTF-8". A name that `Charset.forName` rejects
     * counts as different.
     */
    private boolean isSameEncoding(String s1, String s2) {
        s1 = encodingForRead(s1);
        s2 = encodingForRead(s2);

        if (s1.equalsIgnoreCase(s2))
            return true;

        try {
            //规范化别名，因为有些N可能使用等价的N-?替代。
            for (String a1 : Charset.forName(s1).aliases()) {
                if (a1.equalsIgnoreCase(s2))
                    return true;
            }
            for (String a2 : Charset.forName(s2).aliases()) {
                if (a2.equalsIgnoreCase(s1))
                    return true;
            }
            return false;
        } catch (Exception e) { //字符集不存在
            return false;
        }
    }

    /**
     * Does nothing when either side is null; a real mismatch is logged and aborts the parse.
     */
    private void reportEncodingError(String bomEncoding, String pageEncoding) throws ParseException {
        if (bomEncoding != null && pageEncoding != null && !isSameEncoding(bomEncoding, pageEncoding)) {
            log.error(null, "ERR_DIFFERENT_ENCODING", bomEncoding, pageEncoding);
            throw new ParseException(Resources._T("ERR_COMPILE_ERROR"), log.getLoggedMessages());
        }
    }

    /**
     * 读取BOM编码，当存在时。
     */
    private String readBOM(byte[] buf, int len) {
        // At least four bytes are required, even for the shorter marks, so a file under four bytes
        // never yields a BOM. The masks turn signed bytes into 0..255. FF FE 00 00 is tested
        // before FF FE, because the UTF-32 mark starts with the UTF-16 one.
        if (len < 4)
            return null;
        /*
         * EF BB BF	UTF-8
         * FF FE	UTF-16, little-endian
         * FE FF	UTF-16, big-endian
         * 00 00 FE FF	UTF-32, big-endian
         * FF FE 00 00	UTF-32, little-endian
         */
        int y1 = buf[0] & 0xff;
        int y2 = buf[1] & 0xff;
        int y3 = buf[2] & 0xff;
        int y4 = buf[3] & 0xff;
        switch (y1) {
            case 0x00:
                if (y2 == 0 && y3 == 0xfe && y4 == 0xff) {
                    return "UTF-32BE";
                }
                break;
            case 0xEF:
                if (y2 == 0xBB && y3 == 0xBF) {
                    return "UTF-8";
                }
                break;
            case 0xFE:
                if (y2 == 0xFF) {
                    return "UTF-16BE";
                }
                break;
            case 0xFF:
                if (y2 == 0xFE) {
                    if (y3 == 0 && y4 == 0)
                        return "UTF-32LE";
                    return "UTF-16LE";
                }
                break;
        }

        return null;
    }

    /**
     * 解析Page Encoding，支持声明前的乱码。
     * @param encoding 其它方式读取默认编码，BOM编码，或者为空时直接使用默认值。
     */
    private String readPageEncoding(byte[] buf, int len, String encoding) throws IOException {
        // A light scanner over the lookahead bytes that ignores template text, skips comments and
        // scriptlets, and returns the first encoding found in a directive. It returns null if the
        // buffer ends first. The state constants are only distinct ids.
        final int TEXT = 120;
        final int AFTER_LT = 60;
        final int AFTER_PERCENT = 37;
        final int AFTER_AT = 64;
        final int AFTER_MINUS = 45;

        Reader in = new InputStreamReader(new ByteArrayInputStream(buf, 0, len), encodingForRead(encoding));
        int c = -1;
        int state = TEXT;
        while ((c = in.read()) != -1) {
            switch (state) {
                case TEXT: {
                    if (c == '<')
                        state = AFTER_LT;
                    break;
                }

                case AFTER_LT: {
                    if (c == '%')
                        state = AFTER_PERCENT;
                    else if (c == '<')
                        state = AFTER_LT;
                    else
                        state = TEXT;
                    break;
                }

                case AFTER_PERCENT: {
                    if (c == '@')
                        state = AFTER_AT;
                    else if (c == '<')
                        state = AFTER_LT;
                    else if (c == '-')
                        state = AFTER_MINUS;
                    else {
                        // Any other "<%" construct is skipped through its "%>", with `c` as the
                        // first character to compare.
                        readToMatch(in, c, "%>");
                        state = TEXT;
                    }
                    break;
                }

                case AFTER_AT: {
                    // `c` is the first character after "<%@". A directive that yields nothing
                    // sends the scan back to text, so later directives are still examined.
                    encoding = readDirectiveEncoding(in, c);
                    if (encoding != null)
                        return encoding; //找到编码即返回
                    state = TEXT;
                    break;
                }

                // `c` is the character after the first '-', and one more is read before skipping
                // through "--%>".
                case AFTER_MINUS: {
                    c = in.read();
                    readToMatch(in, c, "--%>");
                    state = TEXT;
                    break;
                }
            }
        }

        return null;
    }

    /**
     * Reads the directive name, then its attributes. pageEncoding returns at once, wherever it
     * appears; for pages, a contentType charset is kept and returned at "%>". Null is returned at
     * end of input, on a malformed name, or on an unquoted value.
     */
    private String readDirectiveEncoding(Reader in, int nextChar) throws IOException {
        String pe = null;
        StringBuffer buf = new StringBuffer();
        if (!Character.isWhitespace((char) nextChar)) {
            buf.append((char) nextChar);
        }

        while ((nextChar = in.read()) != -1) {
            if (!Character.isWhitespace((char) nextChar)) {
                break;
            }
        }

        while (Character.isJavaIdentifierPart((char) nextChar)) {
            buf.append((char) nextChar);
            nextChar = in.read();
            if (nextChar == -1) {
                return null;
            }
        }

        // Directives other than "page" (or "tag" for tag files) are skipped through "%>" and yield
        // null.
        String directive = buf.toString();
        if ((!context.isTagFile() && !directive.equals("page"))
                || (context.isTagFile() && !directive.equals("tag"))) {
            readToMatch(in, nextChar, "%>"); //othe directive
            return pe;
        }

        // Each pass skips whitespace and returns at "%>", then reads one quoted name="value" pair.
        while (true) {
            //忽略开始空格。
            if (Character.isWhitespace((char) nextChar)) {
                nextChar = in.read();
                if (nextChar == -1) {
                    return null;
                }
                continue;
            } else if (nextChar == '%') {
                nextChar = in.read();
                if (nextChar == '>') { //指令结束
                    return pe;
                }
            }

            //解析属性名。
            buf.setLength(0);
            while (!Character.isWhitespace((char) nextChar) && nextChar != '=') {
                buf.append((char) nextChar);
                nextChar = in.read();
                if (nextChar == -1) {
                    return null;
                }
                // A '%' or '>' inside a name ends the search with null.
                if (nextChar == '%' || nextChar == '>') { //属性不规范。
                    return null;
                }
            }
            String name = buf.toString();

            while (Character.isWhitespace((char) nextChar) || nextChar == '=') {
                nextChar = in.read();
                if (nextChar == -1) {
                    return null;
                }
            }

            // An unquoted value skips the rest of the directive and returns null, which drops any
            // charset recorded from this directive.
            if (nextChar != '"' && nextChar != '\'') { //非括起来的属性，跳过。
                readToMatch(in, nextChar, "%>");
                return null;
            }

            //读取属性值。
            int endQuote = nextChar;
            // Inside the value, a backslash escapes a quote or a backslash; other escapes are kept
            // with their backslash.
            buf.setLength(0);
            while (true) {
                nextChar = in.read();
                if (nextChar == -1) {
                    return null;
                }

                if (nextChar == '\\') {
                    nextChar = in.read();
                    if (nextChar == '\'' || nextChar == '"' || nextChar == '\\') {
                        buf.append((char) nextChar);
                    } else {
                        buf.append('\\').append((char) nextChar);
                    }
                } else if (nextChar == endQuote) {
                    nextChar = in.read();
                    break;
                } else {
                    buf.append((char) nextChar);
                }
            }

            // Example: contentType="text/html; charset=GBK; x" keeps "GBK", the text between
            // "charset=" and the next ';', trimmed.
            if (name.equals("pageEncoding"))
                return buf.toString(); //找到了。
            else if (!context.isTagFile() && name.equals("contentType")) {
                String contentType = buf.toString();
                int i = contentType.toLowerCase().indexOf("charset=");
                if (i != -1) {
                    i += "charset=".length();
                    int j = contentType.indexOf(";", i);
                    if (j == -1) j = contentType.length();
                    pe = contentType.substring(i, j).trim(); //暂时记录
                }
            }
        }
    }

    /**
     * Skips the reader through the first occurrence of `match`, using `matchPrefix` for
     * overlapping partial matches, and stops silently at end of input. `nextChar` is the first
     * unconsumed character.
     */
    private void readToMatch(Reader in, int nextChar, String match) throws IOException {
        int index = 0;
        while (nextChar != -1) {
            if (nextChar == match.charAt(index)) {
                index++;
                if (index == match.length())
                    break;
                nextChar = in.read();
            } else {
                if (index > 0) {
                    int i = matchPrefix(match, index, (char) nextChar);
                    index -= i;
                } else {
                    nextChar = in.read();
                }
            }
        }
    }
}
