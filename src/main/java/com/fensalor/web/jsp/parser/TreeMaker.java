/*
 * Builds the node tree of one page or tag file from a parser's calls, which hand it a parent node
 * and get back the new node. Each made node gets a location and an increasing id and is attached
 * below that parent. Taglib directives and XML namespaces register tag libraries by prefix, and
 * namespaces are also cached by URI; a registered library's namespace and functions are declared
 * on the page's root. pushInclude and popInclude must be called in pairs around an included file.
 * validateTree runs once at the end: it unwraps jsp:body elements, visits every node and then runs
 * each library's validator.
 */
package com.fensalor.web.jsp.parser;

import com.fensalor.web.jsp.generator.JspCompilationContext;
import com.fensalor.web.jsp.taglib.DeferredTagFileInfo;
import com.fensalor.web.jsp.taglib.Function;
import com.fensalor.web.jsp.taglib.TagLibrary;
import com.fensalor.web.jsp.taglib.TagLibraryInfoImpl;
import com.fensalor.web.jsp.tree.Node;
import com.fensalor.web.jsp.util.Location;
import com.fensalor.web.jsp.util.Log;

import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.servlet.jsp.tagext.FunctionInfo;
import javax.servlet.jsp.tagext.PageData;
import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagFileInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryValidator;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.ValidationMessage;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Builds the node tree of a page or tag file from the calls of a parser (standard or XML
 * syntax): directives, standard actions, custom tags, template text, scripting elements and EL.
 * Subclasses create the root and handle the page or tag file directives.
 */
public abstract class TreeMaker extends Node.Visitor {

    /**
     * A taglib directive whose prefix equals one of these is rejected and loads no library. Only
     * processTaglibDirective checks this list; prefixes of XML namespaces seen in acceptTag and
     * processTag are not checked against it.
     */
    private static final String[] RESERVED_PREFIXES = {
        "jsp", "jspx", "java", "javax", "servlet", "sun", "sunw"
    };

    protected JspCompilationContext context;
    protected Log log;
    protected Node.Root root;
    /**
     * The root that directives of the file being parsed go to: the page's root, or a scratch root
     * while an included file is parsed.
     */
    protected Node.Root inner;

    /**
     * Holds the inner root of each enclosing file, so nested includes are unwound in reverse
     * order.
     */
    private Stack<Node.Root> includes = new Stack<Node.Root>();
    /** Tag libraries by prefix (taglib directives and XML namespaces). */
    private Map<String, TagLibraryInfoImpl> taglibs = new LinkedHashMap<String, TagLibraryInfoImpl>();
    /** Tag libraries of XML namespaces by URI. */
    private Map<String, TagLibraryInfoImpl> taglibsByURI = new LinkedHashMap<String, TagLibraryInfoImpl>();
    /**
     * Only init increments this, so ids are unique within one TreeMaker; error nodes made by
     * addError get a location but no id.
     */
    private long nextId = 1;

    public TreeMaker(JspCompilationContext context) {
        this.context = context;
        this.log = context.getLog();
        // createRootNode runs from this constructor, before a subclass's own field initialisers
        // and constructor body, so an override must not rely on subclass fields.
        this.root = createRootNode();
        // Until pushInclude is called, directives of the top file land on the page's root itself.
        this.inner = root;
    }

    public abstract Node.Root createRootNode();

    public Node.Root getRootNode() {
        return root;
    }

    public Node.Root getInnerNode() {
        return inner;
    }

    /**
     * Starts an included file: its directives go to a root of its own.
     */
    public void pushInclude() {
        // The current inner root is saved so popInclude can restore it.
        includes.push(inner);
        inner = new Node.Root();
    }

    /**
     * Ends an included file: what it holds moves below parent.
     */
    public void popInclude(Node parent) {
        Node.Root included = inner;
        // A popInclude with no matching pushInclude makes Stack.pop throw EmptyStackException.
        inner = includes.pop();
        parent.adoptChildren(included);
    }

    // ----------------------------------------------------------------- directives

    public void processDirective(String directive, Map<String, String> attrs, Location loc) {
        // Names are matched case-sensitively; a null directive throws NullPointerException.
        if (directive.equals("page")) {
            processPageDirective(attrs, loc);
        } else if (directive.equals("taglib")) {
            processTaglibDirective(attrs, loc);
        } else if (directive.equals("tag")) {
            processTagDirective(attrs, loc);
        } else if (directive.equals("attribute")) {
            processAttributeDirective(attrs, loc);
        } else if (directive.equals("variable")) {
            processVariableDirective(attrs, loc);
        } else {
            log.error(loc, "JSP_UNKNOWN_DIRECTIVE", directive);
        }
    }

    /**
     * This default and the three below report the directive as unknown; a subclass that accepts it
     * overrides the method.
     */
    protected void processPageDirective(Map<String, String> attrs, Location loc) {
        log.error(loc, "JSP_UNKNOWN_DIRECTIVE", "page");
    }

    protected void processTagDirective(Map<String, String> attrs, Location loc) {
        log.error(loc, "JSP_UNKNOWN_DIRECTIVE", "tag");
    }

    protected void processAttributeDirective(Map<String, String> attrs, Location loc) {
        log.error(loc, "JSP_UNKNOWN_DIRECTIVE", "attribute");
    }

    protected void processVariableDirective(Map<String, String> attrs, Location loc) {
        log.error(loc, "JSP_UNKNOWN_DIRECTIVE", "variable");
    }

    private void processTaglibDirective(Map<String, String> attrs, Location loc) {
        String prefix = attrs.get("prefix");
        String uri = attrs.get("uri");
        String tagdir = attrs.get("tagdir");
        if (prefix == null) {
            log.error(loc, "JSP_REQUIRED_DIRECTIVE_ATTRIBUTE", "taglib", "prefix");
            return;
        }
        // Both may be absent, and the error then names "uri"; when both are given, uri wins below.
        if (uri == null && tagdir == null) {
            log.error(loc, "JSP_REQUIRED_DIRECTIVE_ATTRIBUTE", "taglib", "uri");
            return;
        }
        for (String p : RESERVED_PREFIXES) {
            if (p.equals(prefix)) {
                log.error(loc, "JSP_RESERVED_TAGLIB_PREFIX", prefix);
                return;
            }
        }
        // With only tagdir "/WEB-INF/tags", the name becomes Node.JSPTAGDIR_URN followed by
        // "/WEB-INF/tags".
        String name = (uri != null) ? uri : Node.JSPTAGDIR_URN + tagdir;
        TagLibraryInfoImpl tli = taglibs.get(prefix);
        if (tli != null) {
            // Redeclaring a prefix with the same uri or tagdir is silently accepted; a different
            // one is an error. The comparison uses the page's root, where addTagLibrary declares
            // namespaces.
            if (!name.equals(root.getNamespaceURI(prefix)))
                log.error(loc, "JSP_DUP_DIRECTIVE_ATTRIBUTE", "prefix");
            return;
        }
        if (uri != null)
            tli = TagLibrary.getTagLibraryInfoFromURI(context, prefix, uri, context.getPath());
        else
            tli = TagLibrary.getTagLibraryInfoFromTagDir(context, prefix, tagdir);
        // When loading gives null, nothing is registered, so later tags with this prefix end in
        // JSP_UNKNOWN_TAG.
        if (tli != null)
            addTagLibrary(prefix, name, tli);
    }

    private void addTagLibrary(String prefix, String uri, TagLibraryInfoImpl tli) {
        // A put under an existing prefix would replace the earlier library.
        taglibs.put(prefix, tli);
        // Gives the library the collection of every library registered so far, including itself.
        tli.setTagLibraryInfos(taglibs.values());
        // Namespaces go on the page's root, not inner, so a taglib directive inside an included
        // file still applies to the whole page.
        root.addNamespace(prefix, uri);
        FunctionInfo[] functions = tli.getFunctions();
        if (functions != null) {
            for (FunctionInfo fi : functions) {
                Function fn = Function.create(context, tli, fi);
                // A null result from Function.create skips that function and keeps the others.
                if (fn != null)
                    root.addFunctionInfo(fn);
            }
        }
    }

    // ----------------------------------------------------------------- tags

    /**
     * Whether a tag name is a JSP action or a custom tag of a known library; with uri null
     * (standard syntax) the prefix decides.
     */
    public boolean acceptTag(String qName, String uri, Location loc) {
        // For "c:out", i is 1 and prefix is "c"; for "div", i is -1 and prefix is "".
        int i = qName.indexOf(':');
        String prefix = (i == -1) ? "" : qName.substring(0, i);
        // In standard syntax an unprefixed name is never a tag. The jsp prefix is always accepted;
        // other prefixes only if a taglib directive registered them.
        if (uri == null) {
            if (i == -1)
                return false;
            return prefix.equals("jsp") || taglibs.containsKey(prefix);
        }
        if (uri.equals(Node.JSP_NS))
            return true;
        TagLibraryInfoImpl tli = getTagLibraryByURI(prefix, uri);
        if (tli == null)
            return false;
        // Besides answering, this registers a namespace library under its prefix the first time,
        // so processTag and validateTree see it.
        if (!taglibs.containsKey(prefix))
            addTagLibrary(prefix, uri, tli);
        return true;
    }

    /**
     * Whether an XML namespace names a tag library: a urn:jsptld: or urn:jsptagdir: URN, or a
     * URI the web module maps to a TLD.
     */
    public boolean isTagLibraryURI(String uri) {
        // The URN prefixes are tested first, so only other URIs reach the web module's JSP
        // configuration.
        if (uri.startsWith(Node.JSPTLD_URN) || uri.startsWith(Node.JSPTAGDIR_URN))
            return true;
        return context.getWebModule().getJspConfig().getTagLibLocation(uri) != null;
    }

    private TagLibraryInfoImpl getTagLibraryByURI(String prefix, String uri) {
        TagLibraryInfoImpl tli = taglibsByURI.get(uri);
        // Returns a cached library, or null for a URI that names no library. A failed load is not
        // cached, so it is retried at each lookup.
        if (tli != null || !isTagLibraryURI(uri))
            return tli;
        if (uri.startsWith(Node.JSPTAGDIR_URN)) {
            tli = TagLibrary.getTagLibraryInfoFromTagDir(
                context, prefix, uri.substring(Node.JSPTAGDIR_URN.length()));
        } else {
            // A urn:jsptld: URI is stripped to what follows the URN; any other URI is passed on as
            // it is.
            String u = uri.startsWith(Node.JSPTLD_URN)
                ? uri.substring(Node.JSPTLD_URN.length()) : uri;
            tli = TagLibrary.getTagLibraryInfoFromURI(context, prefix, u, context.getPath());
        }
        if (tli != null)
            taglibsByURI.put(uri, tli);
        return tli;
    }

    /**
     * Makes the node of a JSP action or custom tag below parent and returns it; the parser puts
     * the element's body below it.
     */
    public Node processTag(Node parent, String qName, String uri, Map<String, String> attrs,
                           Location loc) {
        int i = qName.indexOf(':');
        String prefix = (i == -1) ? "" : qName.substring(0, i);
        // With no colon, i is -1 and substring(0) gives the whole name; "c:out" gives "out".
        String localName = qName.substring(i + 1);
        // In XML syntax only the namespace decides, so a jsp prefix bound to another URI is
        // treated as a custom tag.
        boolean jspAction = (uri == null) ? prefix.equals("jsp") : uri.equals(Node.JSP_NS);

        if (jspAction) {
            return processAction(parent, qName, localName, attrs, loc);
        }

        // Standard syntax only sees libraries from taglib directives; XML syntax loads by URI on
        // demand.
        TagLibraryInfoImpl tli = (uri == null) ? taglibs.get(prefix) : getTagLibraryByURI(prefix, uri);
        TagInfo tagInfo = null;
        boolean isTagFile = false;
        if (tli != null) {
            // A tag declared in the library is preferred over a tag file of the same name.
            tagInfo = tli.getTag(localName);
            if (tagInfo == null) {
                TagFileInfo tfi = tli.getTagFile(localName);
                if (tfi != null) {
                    isTagFile = true;
                    try {
                        if (tfi instanceof DeferredTagFileInfo)
                            tagInfo = ((DeferredTagFileInfo)tfi).getTagInfo(context);
                        else
                            tagInfo = tfi.getTagInfo();
                    } catch (IOException ex) {
                        // the tag file's own errors are logged already
                        log.rawError(loc, ex.getMessage());
                        // An error node is still returned, so the parser has a parent for the
                        // element's body.
                        return addError(parent, qName, loc);
                    }
                }
            }
        }
        if (tagInfo == null) {
            log.error(loc, "JSP_UNKNOWN_TAG", qName);
            return addError(parent, qName, loc);
        }

        // tagInfo is non-null only if tli was, so tli cannot be null here.
        Node.Tag tag = new Node.Tag(qName, tli.getURI(), tagInfo, isTagFile);
        init(tag, loc);
        try {
            // Catching Throwable turns linkage errors, not only ClassNotFoundException, into a
            // logged error and an error node.
            tag.setTagClass(context.getClassLoader().loadClass(tagInfo.getTagClassName()));
        } catch (Throwable ex) {
            log.error(loc, "ERR_CLASS_NOT_FOUND", tagInfo.getTagClassName());
            return addError(parent, qName, loc);
        }
        // The order matters: attributes must be set before getVariableInfos reads them through
        // getAttribute and getTagData.
        parent.addChild(tag);
        setAttributes(tag, attrs, loc);
        tag.setVariableInfos(getVariableInfos(tag));
        return tag;
    }

    private Node processAction(Node parent, String qName, String localName,
                               Map<String, String> attrs, Location loc) {
        Node n = Node.fromTagName(qName);
        // A null from Node.fromTagName means the jsp action name is unknown.
        if (n == null) {
            log.error(loc, "JSP_UNKNOWN_TAG", qName);
            return addError(parent, qName, loc);
        }
        init(n, loc);

        // A jsp:attribute never becomes a child; it is attached to its parent as an attribute node
        // and returned, so its body is parsed below it.
        if (n instanceof Node.Attribute) {
            Node.Attribute attr = (Node.Attribute)n;
            String name = attrs.get("name");
            if (name == null) {
                log.error(loc, "JSP_REQUIRED_ATTRIBUTE", qName, "name");
                // An empty name lets processing go on after the error.
                name = "";
            }
            String trim = attrs.get("trim");
            attr.setName(name);
            // trim defaults to true; Boolean.valueOf gives true only for "true" in any case, so
            // "yes" means false.
            attr.setTrim(trim == null || Boolean.valueOf(trim).booleanValue());
            attr.setValueType(Node.Attribute.ACTION);
            for (String a : attrs.keySet()) {
                if (!a.equals("name") && !a.equals("trim"))
                    log.error(loc, "JSP_INVALID_ATTRIBUTE", a);
            }
            // It is a duplicate if the parent already has an attribute node of that name, or if it
            // is an element whose name is already set.
            if (parent.getAttributeNode(name) != null
                || (parent instanceof Node.Element && "name".equals(name)
                    && ((Node.Element)parent).getNameAttribute() != null)) {
                log.error(loc, "JSP_DUPLICATE_ATTRIBUTE", name);
            }
            if (!parent.isValidAttributeName(name))
                log.error(loc, "JSP_INVALID_ATTRIBUTE", name);
            // The node is set even after the errors above, replacing any earlier node of that
            // name.
            parent.setAttributeNode(name, attr);
            // For an element, name is moved out of its attributes into its name attribute.
            if (parent instanceof Node.Element && "name".equals(name)) {
                // the element's name is not one of its output attributes
                parent.removeAttributeNode(name);
                ((Node.Element)parent).setNameAttribute(attr);
            }
            return attr;
        }

        parent.addChild(n);
        // The root keeps the jsp:output node for later use.
        if (n instanceof Node.JspOutput)
            root.setJspOutput((Node.JspOutput)n);
        setAttributes(n, attrs, loc);
        // A static name="..." on jsp:element is moved the same way as a name given by
        // jsp:attribute.
        if (n instanceof Node.Element) {
            Node.Attribute name = n.getAttributeNode("name");
            if (name != null) {
                n.removeAttributeNode("name");
                ((Node.Element)n).setNameAttribute(name);
            }
        }
        return n;
    }

    private Node addError(Node parent, String qName, Location loc) {
        // No id is given, and validateTag skips nodes of type ERROR.
        Node err = new Node.Error(qName);
        err.setLocation(loc);
        parent.addChild(err);
        return err;
    }

    private void init(Node n, Location loc) {
        n.setLocation(loc);
        n.setId(nextId++);
    }

    /**
     * Makes an attribute node for each attribute and decides the kind of its value: a request
     * time expression (<%= %>), an EL expression (${ }), a deferred expression (#{ }) or a literal.
     */
    private void setAttributes(Node n, Map<String, String> attrs, Location loc) {
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            String name = e.getKey();
            String value = e.getValue();
            // The first occurrence of a name is kept and later ones are logged and skipped.
            if (n.getAttributeNode(name) != null) {
                log.error(loc, "JSP_DUPLICATE_ATTRIBUTE", name);
                continue;
            }
            // XML template elements accept any attribute name.
            if (!n.isType(Node.DOCUMENT_TEMPLATE) && !n.isValidAttributeName(name)) {
                log.error(loc, "JSP_INVALID_ATTRIBUTE", name);
                continue;
            }
            Node.Attribute attr = new Node.Attribute();
            init(attr, loc);
            attr.setName(name);
            attr.setValue(value);
            attr.setValueType(getValueType(n, name, value, loc));
            n.setAttributeNode(name, attr);
        }
    }

    private int getValueType(Node n, String name, String value, Location loc) {
        int type;
        // "<%=" is checked first, so "a<%=x%>${y}" counts as SCRIPTLET.
        if (value.indexOf("<%=") != -1) {
            type = Node.Attribute.SCRIPTLET;
        } else if (!context.isELIgnored() && value.indexOf("${") != -1) {
            type = Node.Attribute.EVAL_EL;
        } else if (!context.isELIgnored() && value.indexOf("#{") != -1
                   && n instanceof Node.Tag) {
            TagAttributeInfo tai = ((Node.Tag)n).getTagAttributeInfo(name);
            // A deferred-value or deferred-method attribute returns here without the request-time
            // check below.
            if (tai != null && (tai.isDeferredValue() || tai.isDeferredMethod()))
                return Node.Attribute.DEFERRED_EL;
            // Otherwise the value stays a literal, and an error is logged unless deferred syntax
            // is allowed.
            if (!context.deferredSyntaxAllowed())
                log.error(loc, "JSP_DEFERRED_SYNTAX_NOT_ALLOWED");
            return Node.Attribute.LITERAL;
        } else {
            return Node.Attribute.LITERAL;
        }
        // Only SCRIPTLET and EVAL_EL reach this point: the attribute must accept request-time
        // values.
        if (!n.supportsRequestTimeAttribute(name))
            log.error(loc, "JSP_ATTRIBUTE_NOT_RTEXPR", name, n.getTagName());
        return type;
    }

    /**
     * The scripting variables a tag declares: from its TagExtraInfo, or from its variable
     * directives (TagVariableInfo), whose name-from-attribute takes the attribute's value.
     */
    private VariableInfo[] getVariableInfos(Node.Tag tag) {
        TagInfo info = tag.getTagInfo();
        // A TagExtraInfo takes precedence over variable directives, and a null result becomes an
        // empty array.
        if (info.getTagExtraInfo() != null) {
            VariableInfo[] vars = info.getVariableInfo(getTagData(tag));
            return vars == null ? new VariableInfo[0] : vars;
        }
        TagVariableInfo[] tvis = info.getTagVariableInfos();
        if (tvis == null)
            return new VariableInfo[0];
        List<VariableInfo> list = new java.util.ArrayList<VariableInfo>();
        for (TagVariableInfo tvi : tvis) {
            String name = tvi.getNameGiven();
            if (name == null && tvi.getNameFromAttribute() != null)
                name = tag.getAttribute(tvi.getNameFromAttribute());
            // A variable with neither a given name nor a name from the attribute is dropped.
            if (name == null)
                continue;
            list.add(new VariableInfo(name, tvi.getClassName(), tvi.getDeclare(),
                                      tvi.getScope()));
        }
        return list.toArray(new VariableInfo[list.size()]);
    }

    private TagData getTagData(Node n) {
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        for (Node.Attribute attr : n.getAttributes()) {
            // Non-static values are given as TagData.REQUEST_TIME_VALUE, as the JSP API requires
            // for TagExtraInfo.
            if (attr.isStaticValue())
                table.put(attr.getName(), attr.getValue());
            else
                table.put(attr.getName(), TagData.REQUEST_TIME_VALUE);
        }
        return new TagData(table);
    }

    /**
     * Makes the node of an XML element that is template text (in a JSP document).
     */
    public Node processDocumentTemplate(Node parent, String qName, Map<String, String> attrs,
                                        Map<String, String> nsmap, Location loc) {
        Node.DocumentTemplate dt = new Node.DocumentTemplate(qName);
        init(dt, loc);
        // Namespaces are added before setAttributes runs.
        for (Map.Entry<String, String> e : nsmap.entrySet())
            dt.addNamespace(e.getKey(), e.getValue());
        parent.addChild(dt);
        setAttributes(dt, attrs, loc);
        return dt;
    }

    // ----------------------------------------------------------------- text and scripts

    public Node processTemplateText(Node parent, int start, int end, Location loc) {
        // An empty or reversed range makes no node and returns null, so callers must allow for
        // null.
        if (end <= start)
            return null;
        // The node refers to the template text by offset and length: start 10 and end 25 give
        // length 15.
        Node.Text text = new Node.Text(context.getTemplateText(), start, end - start);
        init(text, loc);
        parent.addChild(text);
        return text;
    }

    public Node processEL(Node parent, String expr, Location loc) {
        Node.EL el = new Node.EL();
        return addScript(parent, el, expr, loc);
    }

    public Node processDeclaration(Node parent, String script, Location loc) {
        return addScript(parent, new Node.Declaration(), script, loc);
    }

    public Node processExpression(Node parent, String script, Location loc) {
        return addScript(parent, new Node.Expression(), script, loc);
    }

    public Node processScriptlet(Node parent, String script, Location loc) {
        return addScript(parent, new Node.Scriptlet(), script, loc);
    }

    private Node addScript(Node parent, Node.Script node, String script, Location loc) {
        // EL stays allowed when scripting is invalid; for other scripts the error is logged, but
        // the node is still added.
        if (context.isScriptingInvalid() && !(node instanceof Node.EL))
            log.error(loc, "JSP_SCRIPTING_INVALID");
        init(node, loc);
        node.setScript(script);
        parent.addChild(node);
        return node;
    }

    // ----------------------------------------------------------------- checks

    /**
     * Checks an element when its end is reached: required attributes, empty bodies, and the
     * trimming of jsp:attribute bodies.
     */
    public void validateTag(Node n) {
        // null covers the null that processTemplateText can return.
        if (n == null || n.isType(Node.ERROR))
            return;
        if (n instanceof Node.Attribute) {
            // its name was checked when it was made
            Node.Attribute attr = (Node.Attribute)n;
            // Only the outer text nodes are trimmed: leading white space of the first child and
            // trailing white space of the last.
            if (attr.getTrim()) {
                if (attr.getFirstChild() instanceof Node.Text)
                    ((Node.Text)attr.getFirstChild()).ltrim();
                if (attr.getLastChild() instanceof Node.Text)
                    ((Node.Text)attr.getLastChild()).rtrim();
            }
            return;
        }
        String[] missing = n.checkRequiredAttributes();
        if (missing != null) {
            for (String name : missing)
                log.error(n.getLocation(), "JSP_REQUIRED_ATTRIBUTE", n.getTagName(), name);
        }
        // When any attribute is given by jsp:attribute, the text children for which isEmpty holds
        // are removed.
        if (hasActionAttribute(n)) {
            // with jsp:attribute, the body is given by jsp:body; blank text around them goes
            for (Node c = n.getFirstChild(), next; c != null; c = next) {
                next = c.getNextSibling();
                if (c.isType(Node.TEMPLATE_TEXT) && c.isEmpty())
                    n.removeChild(c);
            }
        }
        if (n instanceof Node.Tag) {
            Node.Tag tag = (Node.Tag)n;
            TagInfo info = tag.getTagInfo();
            // A tag with no children, or with only deep-empty jsp:body children, passes the empty
            // body-content rule.
            if (TagInfo.BODY_CONTENT_EMPTY.equalsIgnoreCase(info.getBodyContent())
                && !tag.isEmpty() && !isBodyOfAttributesOnly(tag)) {
                log.error(n.getLocation(), "JSP_TAG_EMPTY_BODY_CONTENT", n.getTagName());
            }
            // TagInfo.validate lets the tag's TagExtraInfo check the same attribute data used for
            // variables.
            ValidationMessage[] msgs = info.validate(getTagData(tag));
            if (msgs != null) {
                for (ValidationMessage m : msgs)
                    log.rawError(n.getLocation(), m.getMessage());
            }
        }
    }

    private static boolean hasActionAttribute(Node n) {
        for (Node.Attribute a : n.getAttributes()) {
            if (a.isAction())
                return true;
        }
        return false;
    }

    /**
     * Returns true with no children at all, as well as when every child is a deep-empty jsp:body.
     */
    private static boolean isBodyOfAttributesOnly(Node n) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (!(c.isType(Node.JSP_BODY) && c.isDeepEmpty()))
                return false;
        }
        return true;
    }

    /**
     * Checks the whole tree once it is parsed: jsp:body elements give their content to their
     * tag, the nodes are visited (subclasses check theirs), then the tag library validators
     * see the page.
     */
    public void validateTree() throws IOException {
        // Unwrapping comes first, so the visit and the validators see body content directly below
        // its tag.
        unwrapBodies(root);
        root.accept(this);
        // Libraries are validated in the order they were registered.
        for (Map.Entry<String, TagLibraryInfoImpl> e : taglibs.entrySet()) {
            TagLibraryInfoImpl tli = e.getValue();
            TagLibraryValidator tlv = tli.getValidator();
            if (tlv == null)
                continue;
            PageData data = PageDataImpl.getPageData(root);
            ValidationMessage[] msgs = tlv.validate(e.getKey(), tli.getURI(), data);
            if (msgs != null) {
                for (ValidationMessage m : msgs) {
                    // A message whose id matches no node is reported at the root's location.
                    Node at = (m.getId() == null) ? null : root.getNodeByJspId(m.getId());
                    log.rawError(at == null ? root.getLocation() : at.getLocation(),
                                 m.getMessage());
                }
            }
        }
    }

    private void unwrapBodies(Node n) {
        for (Node c = n.getFirstChild(), next; c != null; c = next) {
            // next is taken first because c may be removed below.
            next = c.getNextSibling();
            // Recursing first means nested jsp:body elements are unwrapped before their content
            // moves up.
            unwrapBodies(c);
            if (c.isType(Node.JSP_BODY)) {
                // Each child of the body is moved in turn, so they keep their order just before
                // the body, which is then removed.
                for (Node b = c.getFirstChild(), bn; b != null; b = bn) {
                    bn = b.getNextSibling();
                    c.removeChild(b);
                    insertBefore(n, b, c);
                }
                n.removeChild(c);
            }
        }
        // jsp:attribute nodes are not children, so their bodies are unwrapped through the
        // attribute list.
        for (Node.Attribute a : n.getAttributes()) {
            if (a.isAction())
                unwrapBodies(a);
        }
    }

    /**
     * Puts b before ref among n's children (Node only appends, so the later ones are moved
     * after it).
     */
    private static void insertBefore(Node n, Node b, Node ref) {
        // With children [A, body, C] and b = X: appending gives [A, body, C, X]. The loop then
        // moves body to the end, then C, and stops at X, leaving [A, X, body, C].
        n.addChild(b);
        for (Node c = ref, next; c != null && c != b; c = next) {
            next = c.getNextSibling();
            n.removeChild(c);
            n.addChild(c);
        }
    }

    public void visitNode(Node n) throws IOException {
        // Attributes given by jsp:attribute are visited before the children.
        for (Node.Attribute a : n.getAttributes()) {
            if (a.isAction())
                a.accept(this);
        }
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            c.accept(this);
    }

    public static boolean isJavaIdentifier(String s) {
        // Only character classes are checked, so "_x1" passes, "1x" and "" fail, and Java keywords
        // such as "class" pass.
        if (s == null || s.length() == 0 || !Character.isJavaIdentifierStart(s.charAt(0)))
            return false;
        for (int i = 1; i < s.length(); i++) {
            if (!Character.isJavaIdentifierPart(s.charAt(i)))
                return false;
        }
        return true;
    }
}
