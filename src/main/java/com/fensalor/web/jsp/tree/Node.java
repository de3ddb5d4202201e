/*
 * Models a parsed JSP page or tag file as a tree of typed nodes that later passes validate,
 * annotate and walk. Each node carries an integer type code, a tag name, a doubly linked list of
 * children, a map of Attribute nodes, scoped VariableInfo entries, its JSP source location and the
 * ranges of generated Java lines it maps to. fromTagName maps a local tag name to the matching
 * nested subclass, and the static tables indexed by type code drive attribute checks; Tag and
 * Element override those checks. accept calls the overload of Visitor.visit for the concrete
 * class. Every default visit falls through to visitNode, which does nothing, so a visitor descends
 * into children only if it does so itself.
 */
package com.fensalor.web.jsp.tree;

import com.fensalor.util.Utils;
import com.fensalor.web.jsp.taglib.Function;
import com.fensalor.web.jsp.util.CharBuffer;
import com.fensalor.web.jsp.util.Location;
import com.fensalor.web.jsp.util.TargetLocation;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagVariableInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Base of every tree node; the type code chosen at construction selects the row used in each
 * attribute table below.
 */
public abstract class Node {

    /**
     * Type codes run from 0 to 25 with no gaps and double as row indexes into the three attribute
     * tables, so a new code needs a row in each table at the same position.
     */
    public static final int ROOT = 0;
    public static final int TEMPLATE_TEXT = 1;
    public static final int DOCUMENT_TEMPLATE = 2;
    public static final int EXTENSION_TAG = 3;
    public static final int ATTRIBUTE = 4;
    public static final int EL_EXPRESSION = 5;
    public static final int SCRIPTLET = 6;
    public static final int EXPRESSION = 7;
    public static final int DECLARATION = 8;

    public static final int JSP_INCLUDE = 9;
    public static final int JSP_FORWARD = 10;
    public static final int JSP_PARAM = 11;
    public static final int JSP_USEBEAN = 12;
    public static final int JSP_GETPROPERTY = 13;
    public static final int JSP_SETPROPERTY = 14;
    public static final int JSP_PLUGIN = 15;
    public static final int JSP_PARAMS = 16;
    public static final int JSP_FALLBACK = 17;
    public static final int JSP_ELEMENT = 18;
    public static final int JSP_INVOKE = 19;
    public static final int JSP_DOBODY = 20;
    public static final int JSP_BODY = 21;
    public static final int JSP_ROOT = 22;
    public static final int JSP_OUTPUT = 23;
    public static final int JSP_TEXT = 24;
    public static final int ERROR = 25;

    /**
     * Namespace URI reported by getNamespaceURI for every node that does not override it.
     */
    public static final String JSP_NS = "http://java.sun.com/JSP/Page";

    public static final String JSPTAGDIR_URN = "urn:jsptagdir:";
    public static final String JSPTLD_URN = "urn:jsptld:";

    /**
     * getJspId joins this prefix to the numeric id, so node 42 gets "jspid_42"; getNodeByJspId
     * parses it back.
     */
    public static final String JSP_ID_PREFIX = "jspid_";
    /**
     * Evaluates to "body-jspid_", which getNodeByJspId also accepts and maps to the same numeric
     * id.
     */
    public static final String BODY_ID_PREFIX = "body-" + JSP_ID_PREFIX;

    /**
     * Attribute names accepted per type code. A null row accepts any name, while an empty row
     * rejects every name. For example, JSP_INCLUDE accepts "page" and "flush" but rejects "id".
     */
    static final String[][] validAttributeNames = {
        null,           // ROOT
        {},             // TEMPLATE_TEXT
        null,           // DOCUMENT_TEMPLATE
        null,           // EXTENSION_TAG
        {"name", "trim"},   // <jsp:attribute>
        {},             // EL_EXPRESSION
        {},             // SCRIPTLET
        {},             // EXPRESSION
        {},             // DECLARATION
        {"page", "flush"},  // <jsp:include>
        {"page"},           // <jsp:forward>
        {"name", "value"},  // <jsp:param>
        {"id", "scope", "type", "class", "beanName"},   // <jsp:useBean>
        {"name", "property"},   // <jsp:getProperty>
        {"name", "property", "param", "value"}, // <jsp:setProperty>
        {"type", "code", "codebase", "archive", "jreversion",
        "name", "align", "width", "height", "hspace", "vspace",
        "nspluginurl", "iepluginurl"},  // <jsp:plugin>
        {},             // <jsp:params>
        {},             // <jsp:fallback>
        null,           // <jsp:element>
        {"fragment", "var", "varReader", "scope"},
        {"var", "varReader", "scope"},
        {},
        {"version"},    // <jsp:root>
        {"omit-xml-declaration", "doctype-root-element",    // <jsp:output>
        "doctype-system", "doctype-public"},
        {},
        null,           // ERROR
    };

    /**
     * Attribute names that must be present per type code. Both null and empty rows make
     * checkRequiredAttributes return null.
     */
    static final String[][] requiredAttributeNames = {
        null,           // ROOT
        null,           // TEMPLATE_TEXT
        null,           // DOCUMENT_TEMPLATE
        null,           // EXTENSION_TAG
        {"name"},       // <jsp:attribute>
        null,           // EL_EXPRESSION
        null,           // SCRIPTLET
        null,           // EXPRESSION
        null,           // DECLARATION
        {"page"},       // <jsp:include>
        {"page"},       // <jsp:forward>
        {"name", "value"},  // <jsp:param>
        {"id"},         // <jsp:useBean>
        {"name", "property"},   // <jsp:getProperty>
        {"name", "property"},   // <jsp:setProperty>
        {"type", "code"},// <jsp:plugin>
        null,           // <jsp:params>
        null,           // <jsp:fallback>
        null,           // <jsp:element>
        {"fragment"},   // <jsp:invoke>
        null,
        null,
        {"version"},    // <jsp:root>
        null,
        null,
        null,           // ERROR
    };

    /**
     * Attribute names that may take request-time values per type code. A null row allows any name
     * and an empty row allows none, so the "name" attribute of a JSP_PARAM node is rejected while
     * its "value" is allowed.
     */
    static final String[][] rtexprAttributeNames = {
        null,           // ROOT
        null,           // TEMPLATE_TEXT
        null,           // DOCUMENT_TEMPLATE
        null,           // EXTENSION_TAG
        null,           // <jsp:attribute>
        null,           // EL_EXPRESSION
        null,           // SCRIPTLET
        null,           // EXPRESSION
        null,           // DECLARATION
        {"page", "flush"},// <jsp:include>
        {"page"},       // <jsp:forward>
        {"value"},      // <jsp:param>
        {"beanName"},   // <jsp:useBean>
        {},             // <jsp:getProperty>
        {"value"},      // <jsp:setProperty>
        {"width", "height"},// <jsp:plugin>
        {},             // <jsp:params>
        {},             // <jsp:fallback>
        null,           // <jsp:element>
        {},
        {},
        {},
        {},
        {},
        {},
        null,           // ERROR
    };

    private int type;
    private String tag;

    /**
     * Created lazily on the first setAttributeNode. It is a LinkedHashMap, so names come back in
     * insertion order, and replacing an existing name keeps its original position.
     */
    private Map<String, Attribute> attributes;
    /**
     * Variables declared at this node, keyed by name; created lazily and searched upward by
     * findVariableInfo.
     */
    private Map<String, VariableInfo> variableInfos;

    private long id;
    private Location location;
    /**
     * Ranges of generated Java lines mapped to this node. It stays null until setTargetStartLine
     * runs, and the newest range is always the last element.
     */
    private List<TargetLocation> targetLocations;

    private Node firstChild;
    private Node lastChild;
    private Node previousSibling;
    private Node nextSibling;
    private Node parent;

    public Node(int type, String tag) {
        this.type = type;
        this.tag = tag;
    }

    public int getType() {
        return type;
    }

    public boolean isType(int type) {
        return this.type == type;
    }

    public String getTagName() {
        return tag;
    }

    /**
     * Text before the first colon, or the empty string when there is none: "c:out" gives "c",
     * "out" gives "".
     */
    public String getPrefix() {
        final int i = tag.indexOf(':');
        return i == -1 ? "" : tag.substring(0, i);
    }

    /**
     * With no colon, indexOf returns -1 and substring(0) yields the whole name, so "out" stays
     * "out" and "c:out" gives "out".
     */
    public String getLocalName() {
        final int i = tag.indexOf(':');
        final String localName = tag.substring(i + 1);
        return localName;
    }

    public String getNamespaceURI() {
        return JSP_NS;
    }

    /**
     * Only the local name is compared and the prefix is ignored, so "x:include" also yields an
     * Include. The name "root" creates a JspRoot, not a Root. An unmatched name returns null, and
     * the caller decides how to treat it.
     */
    public static Node fromTagName(String tagName) {
        final int i = tagName.indexOf(':');
        final String localName = tagName.substring(i + 1);

        if (localName.equals("attribute")) {
            return new Attribute();
        } else {
            // Standard actions
            if (localName.equals("scriptlet")) {
                return new Scriptlet();
            } else if (localName.equals("expression")) {
                return new Expression();
            } else if (localName.equals("declaration")) {
                return new Declaration();
            } else if (localName.equals("include")) {
                return new Include();
            } else if (localName.equals("forward")) {
                return new Forward();
            } else if (localName.equals("param")) {
                return new Param();
            } else if (localName.equals("useBean")) {
                return new UseBean();
            } else if (localName.equals("getProperty")) {
                return new GetProperty();
            } else if (localName.equals("setProperty")) {
                return new SetProperty();
            } else if (localName.equals("plugin")) {
                return new Plugin();
            } else if (localName.equals("params")) {
                return new Params();
            } else if (localName.equals("fallback")) {
                return new Fallback();
            } else if (localName.equals("element")) {
                return new Element();

            // Tag file actions
            } else if (localName.equals("invoke")) {
                return new Invoke();
            } else if (localName.equals("doBody")) {
                return new DoBody();

            } else if (localName.equals("body")) {
                return new Body();
            } else if (localName.equals("root")) {
                return new JspRoot();
            } else if (localName.equals("output")) {
                return new JspOutput();
            } else if (localName.equals("text")) {
                return new JspText();
            } else {
                return null;
            }
        }
    }

    /**
     * Returns the JSP file location of this node.
     */
    public Location getLocation() {
        return location;
    }

    /**
     * Sets the JSP file location of this node.
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Discards the Java source locations of this node.
     */
    public void clearTargetLocations() {
        targetLocations.clear();
        targetLocations = null;
    }

    /**
     * Returns the live list when ranges exist, so callers see later additions. Otherwise it
     * returns the shared empty list from Utils.
     */
    public List<TargetLocation> getTargetLocations() {
        if (targetLocations == null) {
            return Utils.emptyList();
        }
        return targetLocations;
    }

    /**
     * Appends a new range for the given generated line, tagged with the inner class it belongs to.
     * It also creates the list on first use, so it must precede setTargetEndLine,
     * suspendTargetLine and resumeTargetLine.
     */
    public void setTargetStartLine(String innerClass, int line) {
        if (targetLocations == null) {
            targetLocations = Utils.newList();
        }
        final TargetLocation tl = new TargetLocation(location, line);
        tl.setInnerClass(innerClass);
        targetLocations.add(tl);
    }

    /**
     * Closes only the most recent range. The assertions require that a range has been started and
     * that the end line does not move backwards.
     */
    public void setTargetEndLine(int line) {
        assert targetLocations != null && targetLocations.size() > 0;
        final TargetLocation tl = targetLocations.get(targetLocations.size() - 1);
        assert tl.getTargetEndLine() <= line;
        tl.setTargetEndLine(line);
    }

    /**
     * Ends the latest range at the given line without closing the mapping for good. Nothing
     * happens when no range exists or when the latest range belongs to a different inner class,
     * where null matches only null.
     */
    public void suspendTargetLine(String innerClass, int line) {
        if (targetLocations == null || targetLocations.isEmpty()) {
            return;
        }
        final TargetLocation tl = targetLocations.get(targetLocations.size() - 1);
        final String className = tl.getInnerClass();
        // True when exactly one of the two class names is null, or when both are set but differ.
        if ((innerClass == null && className != null) ||
            (innerClass != null && !innerClass.equals(className))) {
            return;
        }
        assert tl.getTargetEndLine() <= line;
        tl.setTargetEndLine(line);
    }

    public void resumeTargetLine(String innerClass, int line) {
        if (targetLocations == null || targetLocations.isEmpty()) {
            return;
        }
        final TargetLocation tl = targetLocations.get(targetLocations.size() - 1);
        final String className = tl.getInnerClass();
        if ((innerClass == null && className != null) ||
            (innerClass != null && !innerClass.equals(className))) {
            return;
        }
        assert tl.getTargetEndLine() <= line;
        if (tl.getTargetEndLine() != line) {
            final TargetLocation tl2 = new TargetLocation(location, line);
            tl2.setInnerClass(innerClass);
            targetLocations.add(tl2);
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getJspId() {
        return JSP_ID_PREFIX + id;
    }

    /**
     * Depth-first, pre-order search through the child lists that returns the first node whose id
     * matches. Attribute nodes live in the attribute map rather than the child list, so they are
     * never reached here.
     */
    public Node getNodeById(long id) {
        if (this.id == id) {
            return this;
        }
        Node child = firstChild;
        while(child != null) {
            final Node cc = child.getNodeById(id);
            if (cc != null) {
                return cc;
            }
            child = child.nextSibling;
        }
        return null;
    }

    /**
     * Accepts "jspid_42" and "body-jspid_42", both resolving to id 42, and returns null for any
     * other prefix. Long.parseLong throws NumberFormatException when the text after the prefix is
     * not a number.
     */
    public Node getNodeByJspId(String jspId) {
        final long id;
        if (jspId.startsWith(JSP_ID_PREFIX)) {
            id = Long.parseLong(jspId.substring(JSP_ID_PREFIX.length()));
        } else if (jspId.startsWith(BODY_ID_PREFIX)) {
            id = Long.parseLong(jspId.substring(BODY_ID_PREFIX.length()));
        } else {
            return null;
        }
        return getNodeById(id);
    }

    public Node getParent() {
        return parent;
    }

    void setParent(Node parent) {
        this.parent = parent;
    }

    /**
     * Climbs parent links to the top node and casts it. A subtree whose top is not a Root, such as
     * a detached node, fails with ClassCastException.
     */
    public Root getRoot() {
        Node root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return (Root)root;
    }

    public Node getFirstChild() {
        return firstChild;
    }

    public Node getLastChild() {
        return lastChild;
    }

    public Node getPreviousSibling() {
        return previousSibling;
    }

    public Node getNextSibling() {
        return nextSibling;
    }

    /**
     * Appends n as the last child and points n at this parent. It does not unlink n from a
     * previous parent, so a node that is already attached must first go through removeChild, as
     * adoptChildren does.
     */
    public void addChild(Node n) {
        n.parent = this;
        if (firstChild == null) {
            lastChild = firstChild = n;
            n.nextSibling = null;
            n.previousSibling = null;
        } else {
            lastChild.nextSibling = n;
            n.previousSibling = lastChild;
            n.nextSibling = null;
            lastChild = n;
        }
    }

    /**
     * Moves every child of p, in order, to the end of this node's child list, leaving p with no
     * children.
     */
    public void adoptChildren(Node p) {
        // The next sibling is read before removeChild runs, because removeChild clears c's sibling
        // links and the loop would otherwise stop after the first child.
        for (Node c = p.getFirstChild(), n; c != null; c = n) {
            n = c.getNextSibling();
            p.removeChild(c);
            addChild(c);
        }
    }

    /**
     * Splices n out of the list by patching the head, the tail and both neighbours. Its own links
     * and parent are then cleared, so it can be added elsewhere.
     */
    public void removeChild(Node n) {
        assert n.parent == this;

        if (n == firstChild) {
            firstChild = n.nextSibling;
        }
        if (n == lastChild) {
            lastChild = n.previousSibling;
        }
        if (n.nextSibling != null) {
            n.nextSibling.previousSibling = n.previousSibling;
        }
        if (n.previousSibling != null) {
            n.previousSibling.nextSibling = n.nextSibling;
        }
        n.previousSibling = n.nextSibling = null;
        n.parent = null;
    }

    /**
     * Drops the head and tail references only; the removed children's own sibling and parent
     * fields are left as they were.
     */
    public void removeChildren() {
        firstChild = lastChild = null;
    }

    /**
     * Returns true if node has no children.
     */
    public boolean isEmpty() {
        return firstChild == null;
    }

    /**
     * Returns true if node has no children or all children are template texts
     * consisting of whitespaces only.
     */
    public boolean isDeepEmpty() {
        // Only template text counts as possibly empty. Text.isEmpty treats whitespace-only text as
        // empty, so a body holding just newlines and spaces qualifies.
        Node c = firstChild;
        while (c != null) {
            if (!c.isType(TEMPLATE_TEXT)) {
                return false;
            }
            if (!c.isEmpty()) {
                return false;
            }
            c = c.nextSibling;
        }
        return true;
    }

    /**
     * Returns true if the node and recursively all its children are scriptless.
     */
    public boolean isScriptless() {
        // Each child's attribute nodes are checked before the child's own subtree. The receiver's
        // own attributes are not examined here; they are covered by the loop in its parent.
        Node c = firstChild;
        while (c != null) {
            if (c.attributes != null) {
                for (Attribute a : c.attributes.values()) {
                    if (!a.isScriptless()) {
                        return false;
                    }
                }
            }
            // Dynamic dispatch does the work here: the Scriptlet, Expression and Declaration
            // overrides return false, and Attribute has its own rule.
            if (!c.isScriptless()) {
                return false;
            }
            c = c.nextSibling;
        }
        return true;
    }

    public Attribute getAttributeNode(String name) {
        return attributes == null ? null : attributes.get(name);
    }

    /**
     * A null node removes the entry. Otherwise the attribute's parent is set to this node, so
     * findVariableInfo and getRoot called on the attribute walk up through its owner.
     */
    public void setAttributeNode(String name, Attribute node) {
        if (node == null) {
            removeAttributeNode(name);
        } else {
            if (attributes == null) {
                attributes = new LinkedHashMap<String, Attribute>();
            }
            node.setParent(this);
            attributes.put(name, node);
        }
    }

    public void removeAttributeNode(String name) {
        if (attributes != null) {
            attributes.remove(name);
        }
    }

    /**
     * Returns null both when the attribute is missing and when its value is given by a
     * <jsp:attribute> body (ACTION type), because such a value has no single string. isAction
     * asserts that the value type has been set.
     */
    public String getAttribute(String name) {
        final Attribute node = getAttributeNode(name);
        if (node == null) {
            return null;
        } else if (node.isAction()) {
            return null;
        } else {
            return node.getValue();
        }
    }

    public String getAttribute(String name, String defaultValue) {
        final String value = getAttribute(name);
        return value != null ? value : defaultValue;
    }

    /**
     * A null value removes the attribute. An existing node is reused and its body children are
     * discarded, so the literal replaces any action body. A new node takes this node's location,
     * and it is registered through setAttributeNode, so Tag's override applies.
     */
    public void setAttribute(String name, String value) {
        if (value == null) {
            removeAttributeNode(name);
        } else {
            Attribute node = getAttributeNode(name);
            if (node == null) {
                node = new Attribute();
                node.setName(name);
                node.setLocation(location);
                setAttributeNode(name, node);
            } else {
                node.removeChildren();
            }
            node.setValue(value);
            node.setValueType(Attribute.LITERAL);
        }
    }

    /**
     * Returns a live view of the map's keys when attributes exist, otherwise the shared empty set.
     */
    public Set<String> getAttributeNames() {
        if (attributes == null) {
            return Utils.emptySet();
        } else {
            return attributes.keySet();
        }
    }

    /**
     * Returns the live values view when attributes exist, otherwise the shared empty set.
     */
    public Collection<Attribute> getAttributes() {
        if (attributes == null) {
            return Utils.emptySet();
        } else {
            return attributes.values();
        }
    }

    public boolean isValidAttributeName(String attrName) {
        // Indexes by type code, so any code beyond the table's last row would throw
        // ArrayIndexOutOfBoundsException.
        String[] validAttrNames = validAttributeNames[type];
        if (validAttrNames == null) {
            return true;
        }
        for (String name : validAttrNames) {
            if (attrName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public boolean supportsRequestTimeAttribute(String attrName) {
        String[] validAttrNames = rtexprAttributeNames[type];
        if (validAttrNames == null) {
            return true;
        }
        for (String name : validAttrNames) {
            if (attrName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the missing names in table order, or null when nothing is required or nothing is
     * missing. For example, a jsp:param with only "name" yields {"value"}.
     */
    public String[] checkRequiredAttributes() {
        String[] requiredNames = requiredAttributeNames[type];
        if (requiredNames == null || requiredNames.length == 0) {
            return null;
        }

        List<String> missing = null;
        for (String name : requiredNames) {
            if (getAttributeNode(name) == null) {
                if (missing == null) {
                    missing = Utils.newList();
                }
                missing.add(name);
            }
        }
        if (missing == null) {
            return null;
        } else {
            return missing.toArray(new String[missing.size()]);
        }
    }

    /**
     * Keyed by variable name, so a later entry with the same name replaces the earlier one on this
     * node.
     */
    public void addVariableInfo(VariableInfo vi) {
        if (variableInfos == null) {
            variableInfos = Utils.newMap();
        }
        variableInfos.put(vi.getVarName(), vi);
    }

    public VariableInfo getVariableInfo(String varName) {
        return variableInfos == null ? null : variableInfos.get(varName);
    }

    /**
     * Walks from this node up through its parents and returns the nearest declaration. An inner
     * redefinition therefore hides an outer one of the same name.
     */
    public VariableInfo findVariableInfo(String varName) {
        Node curr = this;
        do {
            final VariableInfo vi = curr.getVariableInfo(varName);
            if (vi != null) {
                return vi;
            }
            curr = curr.parent;
        } while (curr != null);
        return null;
    }

    public void removeVariableInfo(String varName) {
        if (variableInfos != null) {
            variableInfos.remove(varName);
        }
    }

    /**
     * Each concrete class calls visitor.visit(this), so overload resolution picks the visit method
     * for its own static type.
     */
    public abstract void accept(Visitor visitor)
                                   throws IOException;

    /**
     * Placeholder for an element that could not be parsed. Its accept is empty, so no visitor ever
     * sees it.
     */
    public static class Error extends Node {

        public Error(String tag) {
            super(ERROR, tag);
        }

        public void accept(Visitor visitor)
                                   throws IOException {
        }
    }

    public static class JspText extends Node {

        public JspText() {
            super(JSP_TEXT, "jsp:text");
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    public static class JspOutput extends Node {

        /**
         * Public mutable flag stored alongside the node's attributes and not set anywhere in this
         * class.
         */
        public boolean omitXmlDecl;

        public JspOutput() {
            super(JSP_OUTPUT, "jsp:output");
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    public static class JspRoot extends Node {

        public JspRoot() {
            super(JSP_ROOT, "jsp:root");
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    public static class Body extends Node {

        public Body() {
            super(JSP_BODY, "jsp:body");
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    // Tag file actions

    public static class DoBody extends Node {

        public DoBody() {
            super(JSP_DOBODY, "jsp:doBody");
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    public static class Invoke extends Node {

        public Invoke() {
            super(JSP_INVOKE, "jsp:invoke");
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    // Standard actions

    public static class Element extends Node {

        private Attribute name;

        public Element() {
            super(JSP_ELEMENT, "jsp:element");
        }

        public Attribute getNameAttribute() {
            return name;
        }

        public void setNameAttribute(Attribute name) {
            this.name = name;
        }

        /**
         * Accepts every attribute name and request-time value, and requires none.
         */
        public boolean isValidAttributeName(String attrName) {
            return true;
        }

        public boolean supportsRequestTimeAttribute(String attrName) {
            return true;
        }

        public String[] checkRequiredAttributes() {
            return null;
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    public static class Fallback extends Node {

        public Fallback() {
            super(JSP_FALLBACK, "jsp:fallback");
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    public static class Params extends Node {

        public Params() {
            super(JSP_PARAMS, "jsp:params");
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    public static class Plugin extends Node {

        public Plugin() {
            super(JSP_PLUGIN, "jsp:plugin");
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    public static class SetProperty extends Node {

        public SetProperty() {
            super(JSP_SETPROPERTY, "jsp:setProperty");
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    public static class GetProperty extends Node {

        public GetProperty() {
            super(JSP_GETPROPERTY, "jsp:getProperty");
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    public static class UseBean extends Node {

        public UseBean() {
            super(JSP_USEBEAN, "jsp:useBean");
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    public static class Param extends Node {

        public Param() {
            super(JSP_PARAM, "jsp:param");
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    public static class Forward extends Node {

        public Forward() {
            super(JSP_FORWARD, "jsp:forward");
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    public static class Include extends Node {

        public Include() {
            super(JSP_INCLUDE, "jsp:include");
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    /**
     * Declarations, expressions and scriptlets report false from isScriptless, which makes any
     * ancestor's isScriptless fail.
     */
    public static class Declaration extends Script {

        public Declaration() {
            super(DECLARATION, "jsp:declaration");
        }

        public boolean isScriptless() {
            return false;
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    public static class Expression extends Script {

        public Expression() {
            super(EXPRESSION, "jsp:expression");
        }

        public boolean isScriptless() {
            return false;
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    public static class Scriptlet extends Script {

        public Scriptlet() {
            super(SCRIPTLET, "jsp:scriptlet");
        }

        public boolean isScriptless() {
            return false;
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    /**
     * Holds an EL expression as script text. It keeps the inherited isScriptless, which checks
     * only its children.
     */
    public static class EL extends Script {

        public EL() {
            super(EL_EXPRESSION, "jsp:text");
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    /**
     * Shared holder for the source text of a scripting element or EL expression.
     */
    public static abstract class Script extends Node {

        private String script;

        Script(int type, String tag) {
            super(type, tag);
        }

        public String getScript() {
            return script;
        }

        public void setScript(String script) {
            this.script = script;
        }
    }

    /**
     * An attribute value node, used both for plain attributes and for <jsp:attribute> bodies. With
     * ACTION the value comes from its children; otherwise it comes from the value string, read as
     * described by valueType.
     */
    public static class Attribute extends Node {

        public static final int ACTION = 0;
        public static final int LITERAL = 1;
        public static final int SCRIPTLET = 2;
        public static final int EVAL_EL = 3;
        public static final int DEFERRED_EL = 4;

        private String name;
        private String urn;

        private boolean trim;

        /**
         * Defaults to the empty string, so getValue never returns null unless setValue(null) is
         * called.
         */
        private String value  = "";
        /**
         * The -1 means the value type is not yet set. The is* predicates below assert it has been
         * set, so with assertions on they fail if called before setValueType.
         */
        private int valueType = -1;
        private boolean fragment;
        private boolean deferredValue;
        private boolean deferredMethod;
        private String action;

        public Attribute() {
            super(ATTRIBUTE, "jsp:attribute");
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrn() {
            return urn;
        }

        public void setUrn(String urn) {
            this.urn = urn;
        }

        public boolean getTrim() {
            return trim;
        }

        public void setTrim(boolean trim) {
            this.trim = trim;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public int getValueType() {
            return valueType;
        }

        public void setValueType(int valueType) {
            this.valueType = valueType;
        }

        public boolean isFragment() {
            return fragment;
        }

        public void setFragment(boolean fragment) {
            this.fragment = fragment;
        }

        public boolean isDeferredValue() {
            return deferredValue;
        }

        public void setDeferredValue(boolean deferredValue) {
            this.deferredValue = deferredValue;
        }

        public boolean isDeferredMethod() {
            return deferredMethod;
        }

        public void setDeferredMethod(boolean deferredMethod) {
            this.deferredMethod = deferredMethod;
        }

        /**
         * True when either deferred-value or deferred-method was copied from the tag's attribute
         * description.
         */
        public boolean isDeferred() {
            return deferredValue || deferredMethod;
        }

        public String getValueAction() {
            return action;
        }

        public void setValueAction(String action) {
            this.action = action;
        }

        public boolean isAction() {
            assert valueType != -1;
            return valueType == ACTION;
        }

        public boolean isScriptingExpression() {
            assert valueType != -1;
            return valueType == SCRIPTLET;
        }

        public boolean isELExpression() {
            assert valueType != -1;
            return valueType == EVAL_EL;
        }

        public boolean isDeferredELExpression() {
            assert valueType != -1;
            return valueType == DEFERRED_EL;
        }

        /**
         * True for every non-literal kind, including ACTION, scripting and both EL kinds.
         */
        public boolean isDynamicValue() {
            assert valueType != -1;
            return valueType != LITERAL;
        }

        public boolean isStaticValue() {
            assert valueType != -1;
            return valueType == LITERAL;
        }

        /**
         * An action value is scriptless only if its body is, a scripting expression never is, and
         * literals and EL values always are.
         */
        public boolean isScriptless() {
            if (isAction()) {
                return super.isScriptless();
            } else if (isScriptingExpression()) {
                return false;
            } else {
                return true;
            }
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    /**
     * A custom tag instance. Attribute rules come from its TagInfo rather than the static tables,
     * and the namespace URI is the one it was declared with.
     */
    public static class Tag extends Node {

        private String uri;
        private TagInfo tagInfo;
        private boolean isTagFile;
        private Class tagClass;
        private String varName;
        private VariableInfo[] variables;

        public Tag(String tag, String uri, TagInfo tagInfo, boolean isTagFile) {
            super(EXTENSION_TAG, tag);
            this.uri = uri;
            this.tagInfo = tagInfo;
            this.isTagFile = isTagFile;
        }

        public String getNamespaceURI() {
            return uri;
        }

        public TagInfo getTagInfo() {
            return tagInfo;
        }

        public boolean isTagFile() {
            return isTagFile;
        }

        public Class getTagClass() {
            return tagClass;
        }

        public void setTagClass(Class tagClass) {
            this.tagClass = tagClass;
        }

        public String getVariableName() {
            return varName;
        }

        public void setVariableName(String varName) {
            this.varName = varName;
        }

        public VariableInfo[] getVariableInfos() {
            return variables;
        }

        public void setVariableInfos(VariableInfo[] variables) {
            this.variables = variables;
        }

        /**
         * Copies the fragment and deferred flags from the matching attribute description before
         * storing the node. A name with no description, such as a dynamic attribute, keeps
         * whatever flags it already had.
         */
        public void setAttributeNode(String name, Attribute node) {
            final TagAttributeInfo tai = getTagAttributeInfo(name);
            if (tai != null) {
                node.setFragment(tai.isFragment());
                node.setDeferredValue(tai.isDeferredValue());
                node.setDeferredMethod(tai.isDeferredMethod());
            }
            super.setAttributeNode(name, node);
        }

        /**
         * The name match is case-sensitive, and the first match is returned.
         */
        public TagAttributeInfo getTagAttributeInfo(String attrName) {
            // Loops over the attribute descriptions in order and returns the first exact,
            // case-sensitive name match, or null if there is none.
            if (tagInfo.getAttributes() != null) {
                for (TagAttributeInfo info : tagInfo.getAttributes()) {
                    if (info.getName().equals(attrName)) {
                        return info;
                    }
                }
            }
            return null;
        }

        /**
         * With dynamic attributes enabled every name passes; otherwise only names with a
         * description pass.
         */
        public boolean isValidAttributeName(String attrName) {
            if (tagInfo.hasDynamicAttributes()) {
                return true;
            } else {
                return getTagAttributeInfo(attrName) != null;
            }
        }

        /**
         * Names without a description are treated as allowing request-time values.
         */
        public boolean supportsRequestTimeAttribute(String attrName) {
            TagAttributeInfo tai = getTagAttributeInfo(attrName);
            return tai == null || tai.canBeRequestTime();
        }

        /**
         * Only attributes that are marked required and have no attribute node are reported, in
         * description order. The result is null when all are present or when the tag has no
         * descriptions.
         */
        public String[] checkRequiredAttributes() {
            final TagAttributeInfo[] infos = tagInfo.getAttributes();
            if (infos == null) {
                return null;
            }
            List<String> missing = null;
            for (TagAttributeInfo info : infos) {
                if (info.isRequired() && getAttributeNode(info.getName()) == null) {
                    if (missing == null) {
                        missing = Utils.newList();
                    }
                    missing.add(info.getName());
                }
            }
            if (missing == null) {
                return null;
            } else {
                return missing.toArray(new String[missing.size()]);
            }
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    /**
     * A template element that is emitted as document markup. It records its own namespace
     * declarations in declaration order and reports an empty namespace URI.
     */
    public static class DocumentTemplate extends Node {

        private Map<String, String> namespaces;

        public DocumentTemplate(String tag) {
            super(DOCUMENT_TEMPLATE, tag);
        }

        public String getNamespaceURI() {
            return "";
        }

        public void addNamespace(String prefix, String uri) {
            if (namespaces == null) {
                namespaces = new LinkedHashMap<String, String>();
            }
            namespaces.put(prefix, uri);
        }

        public Map<String, String> getNamespaces() {
            if (namespaces == null) {
                return Utils.emptyMap();
            } else {
                return namespaces;
            }
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    /**
     * A view of the characters from textBegin to textBegin+textLength in a CharBuffer that may be
     * shared with other nodes. Trimming narrows this window and never copies or changes the
     * characters.
     */
    public static class Text extends Node {

        private CharBuffer textBuf;
        private int textBegin;
        private int textLength;

        public Text(CharBuffer buf, int begin, int length) {
            super(TEMPLATE_TEXT, "jsp:text");
            this.textBuf = buf;
            this.textBegin = begin;
            this.textLength = length;
        }

        public CharBuffer getTextBuffer() {
            return textBuf;
        }

        public int getTextBegin() {
            return textBegin;
        }

        public void setTextBegin(int textBegin) {
            this.textBegin = textBegin;
        }

        public int getTextLength() {
            return textLength;
        }

        public void setTextLength(int textLength) {
            this.textLength = textLength;
        }

        public String getText() {
            return textBuf.getString(textBegin, textLength);
        }

        /**
         * Reads the backing char array with an offset of textBegin. Text made only of whitespace
         * counts as empty, which is what isDeepEmpty depends on.
         */
        public boolean isEmpty() {
            if (textLength == 0) {
                return true;
            }
            final char[] buf = textBuf.getValue();
            for (int i = 0; i < textLength; ++i) {
                if (!Character.isWhitespace(buf[i + textBegin])) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Moves the start past leading whitespace and shrinks the length to match. For "  ab" at
         * begin 0 with length 4, the result is begin 2 and length 2. All-whitespace text ends with
         * length 0.
         */
        public void ltrim() {
            if (textLength == 0) {
                return;
            }
            final char[] buf = textBuf.getValue();
            final int end = textBegin + textLength;
            while (textBegin < end && Character.isWhitespace(buf[textBegin])) {
                ++textBegin;
                --textLength;
            }
        }

        /**
         * Shrinks the length past trailing whitespace while the start stays fixed. For "ab  " with
         * length 4 the length becomes 2, and all-whitespace text ends with length 0.
         */
        public void rtrim() {
            if (textLength == 0) {
                return;
            }
            final char[] buf = textBuf.getValue();
            int i = textBegin + textLength - 1;
            while(i >= textBegin && Character.isWhitespace(buf[i])) {
                --i;
                --textLength;
            }
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    /**
     * Root of a tag file tree. It gathers the attribute and variable descriptions declared by the
     * file, in the order they are added, and holds the TagInfo set for it later.
     */
    public static class TagFileRoot extends Root {

        private List<TagAttributeInfo> attributes = Utils.newList();
        private List<TagVariableInfo> variables = Utils.newList();
        private TagInfo tagInfo;

        public void addTagAttributeInfo(TagAttributeInfo attr) {
            attributes.add(attr);
        }

        public List<TagAttributeInfo> getTagAttributeInfos() {
            return attributes;
        }

        public void addTagVariableInfo(TagVariableInfo var) {
            variables.add(var);
        }

        public List<TagVariableInfo> getTagVariableInfos() {
            return variables;
        }

        public TagInfo getTagInfo() {
            return tagInfo;
        }

        public void setTagInfo(TagInfo tagInfo) {
            this.tagInfo = tagInfo;
        }
    }

    /**
     * Top of every tree, which getRoot relies on. It carries the page-wide prefix-to-URI namespace
     * map, the registered functions and the page's jsp:output node.
     */
    public static class Root extends Node {

        private Map<String, String> namespaces = new LinkedHashMap<String, String>();
        private List<Function> functions = Utils.newList();
        private JspOutput jspOutput;

        public Root() {
            super(ROOT, "jsp:root");
        }

        public void addNamespace(String prefix, String uri) {
            namespaces.put(prefix, uri);
        }

        /**
         * Returns null for a prefix that was never added; a later addNamespace with the same
         * prefix replaces the URI.
         */
        public String getNamespaceURI(String prefix) {
            return namespaces.get(prefix);
        }

        public Map<String, String> getNamespaces() {
            return namespaces;
        }

        /**
         * Checks only the first child, so a jsp:root node appearing anywhere else is not returned.
         */
        public JspRoot getJspRoot() {
            if (getFirstChild() != null && getFirstChild().isType(JSP_ROOT)) {
                return (JspRoot)getFirstChild();
            }
            return null;
        }

        public JspOutput getJspOutput() {
            return jspOutput;
        }

        public void setJspOutput(JspOutput jspOutput) {
            this.jspOutput = jspOutput;
        }

        public List<Function> getFunctions() {
            return functions;
        }

        public void addFunctionInfo(Function function) {
            functions.add(function);
        }

        public void accept(Visitor visitor)
                                   throws IOException {
            visitor.visit(this);
        }
    }

    /**
     * Default dispatch target for accept. Every typed visit method forwards to visitNode, which
     * does nothing, so a subclass can handle all nodes in one place or only chosen types. Children
     * are not visited unless the subclass walks them itself.
     */
    public static abstract class Visitor {

        public void visit(Root root) throws IOException {
            visitNode(root);
        }

        public void visit(Text text) throws IOException {
            visitNode(text);
        }

        public void visit(DocumentTemplate dt) throws IOException {
            visitNode(dt);
        }

        public void visit(Tag tag) throws IOException {
            visitNode(tag);
        }

        public void visit(Attribute attr) throws IOException {
            visitNode(attr);
        }

        public void visit(EL el) throws IOException {
            visitNode(el);
        }

        public void visit(Scriptlet scriptlet) throws IOException {
            visitNode(scriptlet);
        }

        public void visit(Expression expr) throws IOException {
            visitNode(expr);
        }

        public void visit(Declaration declaration) throws IOException {
            visitNode(declaration);
        }

        public void visit(Include include) throws IOException {
            visitNode(include);
        }

        public void visit(Forward forward) throws IOException {
            visitNode(forward);
        }

        public void visit(Param param) throws IOException {
            visitNode(param);
        }

        public void visit(UseBean useBean) throws IOException {
            visitNode(useBean);
        }

        public void visit(GetProperty getProperty) throws IOException {
            visitNode(getProperty);
        }

        public void visit(SetProperty setProperty) throws IOException {
            visitNode(setProperty);
        }

        public void visit(Plugin plugin) throws IOException {
            visitNode(plugin);
        }

        public void visit(Params params) throws IOException {
            visitNode(params);
        }

        public void visit(Fallback fallback) throws IOException {
            visitNode(fallback);
        }

        public void visit(Element element) throws IOException {
            visitNode(element);
        }

        public void visit(Invoke invoke) throws IOException {
            visitNode(invoke);
        }

        public void visit(DoBody doBody) throws IOException {
            visitNode(doBody);
        }

        public void visit(Body body) throws IOException {
            visitNode(body);
        }

        public void visit(JspRoot jspRoot) throws IOException {
            visitNode(jspRoot);
        }

        public void visit(JspOutput jspOutput) throws IOException {
            visitNode(jspOutput);
        }

        public void visit(JspText jspText) throws IOException {
            visitNode(jspText);
        }

        public void visitNode(Node n) throws IOException {
        }
    }
}
