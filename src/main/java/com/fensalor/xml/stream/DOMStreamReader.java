/*
 * Replays a DOM tree as a StAX event stream by moving one cursor, current, through the nodes in
 * document order. next() goes to the first child after a start event, else to the next sibling,
 * else up to the parent, which yields the parent's END_ELEMENT, or END_DOCUMENT at a Document. An
 * element without children turns its START_ELEMENT into END_ELEMENT without moving. The cursor
 * never moves right of or above root, and every element reached rebuilds the attribute and
 * namespace lists, with one context scope per element.
 */
package com.fensalor.xml.stream;

import com.fensalor.xml.parser.AttributesImpl;
import com.fensalor.xml.parser.Namespaces;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

public class DOMStreamReader extends AbstractXMLStreamReader {
    // The root node.
    private Node root;

    // The currently selected node.
    private Node current;

    // The type of the currently selected node.
    private int state;

    // Collections of attributes and namespaces.
    private AttributesImpl attributes;
    /**
     * Holds the xmlns declarations of the current element apart from its other attributes; an
     * empty prefix stands for the default namespace.
     */
    private Namespaces namespaces;

    /**
     * A scope is opened when an element's start is reached and closed on the next() after its
     * END_ELEMENT, so lookups see every declaration in effect at the current element.
     */
    private NamespaceContextImpl context;

    /**
     * The first event follows the root's type: START_DOCUMENT for a Document, START_ELEMENT with a
     * scope opened for an Element; an unsupported type throws here.
     */
    public DOMStreamReader(Node root) {
        this.root = root;
        this.attributes = new AttributesImpl();
        this.namespaces = new Namespaces();
        this.context = new NamespaceContextImpl();
        moveToNode(root);
    }

    public void close() {
    }

    /**
     * Example with element root <a><b></b></a>: START_ELEMENT a, START_ELEMENT b, END_ELEMENT b
     * (current stays on b), END_ELEMENT a via moveUp, then END_DOCUMENT because nothing leaves
     * root. After that, calls keep returning END_DOCUMENT.
     */
    public int next() throws XMLStreamException {
        if (state == END_DOCUMENT) {
            return END_DOCUMENT;
	}
        if (state == END_ELEMENT) {
	    // The ended element's scope is closed before moving, so later events no longer see its
	    // declarations.
	    context.closeScope();
	}
        if (state == START_DOCUMENT) {
            if (!moveDown()) {
                state = END_DOCUMENT;
	    }
        } else if (state == START_ELEMENT) {
            if (!moveDown()) {
                state = END_ELEMENT;
	    }
        } else {
            // For all other events, including END_ELEMENT.
            if (!moveRight()) {
                // Text, comments, PIs, DTD and entity-reference nodes are never descended into, so
                // an entity reference's children are not reported.
                if (!moveUp()) {
                    state = END_DOCUMENT;
		}
            }
        }
        return state;
    }

    public int getEventType() {
        return state;
    }

    /**
     * Moves to the first child of the current node and returns true
     * if the child exists, otherwise it does nothing and returns false.
     */
    private boolean moveDown() {
        Node node = current.getFirstChild();
	if (node != null) {
            moveToNode(node);
	    return true;
	}
        return false;
    }

    /**
     * Moves to the next sibling of the current node and returns true
     * if the sibling exists, otherwise it does nothing and returns false.
     */
    private boolean moveRight() {
        // Siblings of root lie outside the tree being read, so they are never visited.
        if (current != root) {
            Node node = current.getNextSibling();
	    if (node != null) {
	        moveToNode(node);
	        return true;
	    }
        }
        return false;
    }

    /**
     * Moves to the parent of the current node and returns true
     * if the parent exists, otherwise it does nothing and returns false.
     */
    private boolean moveUp() {
        if (current != root) {
            Node node = current.getParentNode();
            if (node != null) {
                current = node;
		// For an element parent, the lists are rebuilt so the end event still reports its
		// attributes. state is set first because makeAttributeList adds namespaces to the context
		// only for START_ELEMENT, which stops an end tag from adding its declarations twice.
		if (node.getNodeType() == Node.DOCUMENT_NODE) {
		    state = END_DOCUMENT;
		} else {
		    state = END_ELEMENT;
                    makeAttributeList();
                }
		return true;
            }
        }
        return false;
    }

    /**
     * Moves to the specified node.
     */
    private void moveToNode(Node node) {
        current = node;
        state = nodeToEventType(node);
	// state was assigned above, so makeAttributeList registers the declarations in the scope just
	// opened.
	if (node.getNodeType() == Node.ELEMENT_NODE) {
            context.openScope();
            makeAttributeList();
        }
    }

    /**
     * Converts from the node type to event type.
     *
     * @param node The node.
     */
    private int nodeToEventType(Node node) {
        switch (node.getNodeType()) {
	    case Node.ELEMENT_NODE:
	        return START_ELEMENT;
	    case Node.TEXT_NODE:
	        return CHARACTERS;
	    case Node.PROCESSING_INSTRUCTION_NODE:
	        return PROCESSING_INSTRUCTION;
	    case Node.COMMENT_NODE:
	        return COMMENT;
	    case Node.DOCUMENT_NODE:
	        return START_DOCUMENT;
	    case Node.DOCUMENT_TYPE_NODE:
	        return DTD;
	    case Node.CDATA_SECTION_NODE:
	        return CDATA;
	    case Node.ENTITY_REFERENCE_NODE:
	        return ENTITY_REFERENCE;
	    // Other node types, such as attributes, entities, notations and document fragments, raise
	    // this as soon as the cursor reaches them.
	    default:
	        throw new IllegalStateException(
		    "Current node type is not supported");
        }
    }

    public String getNamespaceURI()  {
	return current.getNamespaceURI();
    }

    public String getLocalName() {
	String name = current.getLocalName();
	// Nodes created without namespace support have no local name, so the node name, which may
	// carry a prefix, is used.
	if (name == null) {
	    name = current.getNodeName();
	}
	return name;
    }

    public String getPrefix() {
	return current.getPrefix();
    }

    /**
     * Check whether the event state is START_ELEMENT or END_ELEMENT.
     */
    private void ensureAttributes() {
        // Checks the node type, not the event, so these accessors also work on END_ELEMENT, where
        // current is still the element.
        if (current.getNodeType() != Node.ELEMENT_NODE) {
            throw new IllegalStateException(
                "Expected start or end tag");
        }
    }

    /**
     * Makes attribute list from the current element
     */
    private void makeAttributeList() {
        attributes.clear();
	namespaces.clear();
	// Example: xmlns:p="u1" goes to namespaces as ("p", "u1"), xmlns="u2" as ("", "u2"), and a="1"
	// to attributes with a null type.
	NamedNodeMap attrs = current.getAttributes();
	int length = attrs.getLength();
	for (int i = 0; i < length; i++) {
	    Attr attr = (Attr)attrs.item(i);
	    String ns = attr.getNamespaceURI();
	    if (ns != null && ns.equals("http://www.w3.org/2000/xmlns/")) {
	        String prefix = attr.getLocalName();
		if (prefix != null && prefix.equals("xmlns")) {
		    prefix = "";
	        }
		namespaces.addNamespace(prefix, attr.getValue());
	    } else {
	        attributes.addAttribute(attr.getNamespaceURI(), 
		    attr.getLocalName(), attr.getNodeName(), null, attr.getValue());
	    }
	}
        if (state == START_ELEMENT) {
            for (int i = 0; i < namespaces.getLength(); i++) {
                context.addNamespace(namespaces.getPrefix(i), 
		    namespaces.getNamespaceURI(i));
            }
        }
    }

    public String getAttributeValue(String ns, String localName) {
        ensureAttributes();
        if (localName == null) {
            throw new IllegalArgumentException(
		"the attribute name cannot be null");
	}
	if (ns == null) {
	    // Without a namespace, the first attribute with this local name matches; none gives null.
	    for (int i = 0; i < attributes.getLength(); i++) {
	        if (localName.equals(getAttributeLocalName(i))) {
	            return attributes.getValue(i);
	        }
	    }
	    return null;
	}
	// hasAttributeNS is asked first because getAttributeNS returns an empty string for a missing
	// attribute, which would look like an empty value.
	Element element = (Element)current;
	return element.hasAttributeNS(ns, localName) ? element.getAttributeNS(ns, localName) : null;
    }

    public int getAttributeCount() {
        ensureAttributes();
        return attributes.getLength();
    }

    public int getNamespaceCount() {
	ensureAttributes();
        return namespaces.getLength();
    }

    public String getAttributeNamespace(int index) {
        ensureAttributes();
	String uri = attributes.getURI(index);
	// An empty URI becomes null, so both forms of "no namespace" look the same to callers.
	if (uri != null && uri.length() == 0) {
	    uri = null;
	}
        return uri;
    }

    public String getAttributeLocalName(int index) {
	ensureAttributes();
	String name = attributes.getLocalName(index);
	if (name == null || name.length() == 0) {
	    name = attributes.getQName(index); 
	}
        return name;
    }

    public String getAttributePrefix(int index) {
	ensureAttributes();
        return XMLUtil.prefixOf(attributes.getQName(index));
    }

    public String getAttributeType(int index) {
        ensureAttributes();
        return attributes.getType(index);
    }

    public String getAttributeValue(int index) {
        ensureAttributes();
        return attributes.getValue(index);
    }

    public boolean isAttributeSpecified(int index) {
        ensureAttributes();
        return attributes.getSpecifiedValue(index) != null;
    }

    public String getNamespaceURI(int index) {
        ensureAttributes();
        return namespaces.getNamespaceURI(index);
    }

    public String getNamespacePrefix(int index) {
        ensureAttributes();
        String prefix = namespaces.getPrefix(index);
	// The default namespace is stored with an empty prefix and returned as null.
	if (prefix != null && prefix.length() == 0) {
	    prefix = null;
	}
	return prefix;
    }

    public String getNamespaceURI(String prefix)  {
	return context.getNamespaceURI(prefix);
    }

    public String getPrefix(String namespaceURI){
	return context.getPrefix(namespaceURI);
    }

    public Iterator getPrefixes(String namespaceURI) {
	return context.getPrefixes(namespaceURI);
    }  

    public NamespaceContext getNamespaceContext() {
	return context;
    }

    public String getText()  {
        // For a DTD event the document type node has no node value, so the empty string is
        // returned.
        if (hasText()) {
	    // The node value of the current node; a missing value becomes
	    // an empty string.
	    String text = current.getNodeValue();
	    if (text == null) {
	        text = "";
	    }
	    return text;
        } else {
            throw new IllegalStateException();
	}
    }

    public String getPITarget() {
        if (state != PROCESSING_INSTRUCTION) {
            throw new IllegalStateException();
        }
        // state PROCESSING_INSTRUCTION is set only for ProcessingInstruction nodes, which this
        // cast relies on.
        ProcessingInstruction pi = (ProcessingInstruction) current;
        return pi.getTarget();
    }

    public String getPIData() {
        if (state != PROCESSING_INSTRUCTION) {
            throw new IllegalStateException();
        }
        ProcessingInstruction pi = (ProcessingInstruction) current;
        return pi.getData();
    }
}
