/*
 * Builds a DOM tree from StAX writer calls. Each new node is appended under currentNode, the
 * insertion point, which start-element calls move down and end-element calls move back up. An
 * empty element is opened like a normal start tag and flagged. The next call that adds content, a
 * sibling or an end tag closes it first, so attributes and namespace declarations written in
 * between still land on it. Each opened element also opens a scope in the namespace context, and
 * each close closes one, so prefix bindings follow the nesting.
 */
package com.fensalor.xml.stream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class DOMStreamWriter implements XMLStreamWriter {
    private Document ownerDoc;
    /**
     * Node that receives the next appended node. It starts at the result's node and is cleared by
     * writeEndDocument.
     */
    private Node currentNode;
    /**
     * Set only by the writeEmptyElement overloads and cleared only by closeEmptyElement. While it
     * is true, currentNode is the empty element.
     */
    private boolean emptyElementOpen;
    /**
     * Prefix bindings, with one scope opened for each element started here.
     */
    private NamespaceContextImpl context;

    /**
     * The result must carry a node. A Document becomes both owner and insertion point. Any other
     * node keeps its owner document and receives the output as its children.
     */
    public DOMStreamWriter(DOMResult result) {
        Node node = result.getNode();
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            ownerDoc = (Document)node;
            currentNode = ownerDoc;
        } else {
            ownerDoc = node.getOwnerDocument();
            currentNode = node;
        }
        context = new NamespaceContextImpl();
    }

    public void close() {
    }

    public void flush() {
    }

    public void writeStartDocument() throws XMLStreamException {
        writeStartDocument(null, null);
    }

    public void writeStartDocument(String version) throws XMLStreamException {
        // The one-argument form passes the version as the second argument and a null encoding.
        writeStartDocument(null, version);
    }

    /**
     * Adds nothing to the tree; encoding and version are dropped.
     */
    public void writeStartDocument(String encoding, String version) throws XMLStreamException {
    }

    public void writeStartElement(String localName) throws XMLStreamException {
        if (localName == null) {
            throw new XMLStreamException("Local name cannot be null");
        }
        // Closes a pending empty element first, so the new element becomes its sibling rather than
        // its child.
        closeEmptyElement();
        Element element = ownerDoc.createElement(localName);
        currentNode.appendChild(element);
        currentNode = element;
        context.openScope();
    }

    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
        // The lookup covers the local bindings and then the root context given to
        // setNamespaceContext.
        String prefix = context.getPrefix(namespaceURI);
        if (prefix == null) {
            throw new XMLStreamException("The namespace URI is not bound to any prefix");
        }
        writeStartElement(prefix, localName, namespaceURI);
    }

    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        if (prefix == null) {
            throw new XMLStreamException("Prefix cannot be null");
        }
        if (localName == null) {
            throw new XMLStreamException("Local name cannot be null");
        }
        if (namespaceURI == null) {
            throw new XMLStreamException("Namespace URI cannot be null");
        }
        closeEmptyElement();
        String qname = XMLUtil.makeQName(namespaceURI, localName, prefix);
        Element element = ownerDoc.createElementNS(namespaceURI, qname);
        currentNode.appendChild(element);
        currentNode = element;
        context.openScope();
    }

    public void writeEndElement() throws XMLStreamException {
        closeEmptyElement();
        // Moves the insertion point up to the parent and closes the matching namespace scope.
        currentNode = currentNode.getParentNode();
        context.closeScope();
    }

    public void writeEndDocument() throws XMLStreamException {
        // Must be the last call. With the insertion point cleared, a later call that appends a
        // node has nowhere to put it.
        currentNode = null;
    }

    public void writeEmptyElement(String localName) throws XMLStreamException {
        writeStartElement(localName);
        emptyElementOpen = true;
    }

    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
        writeStartElement(namespaceURI, localName);
        emptyElementOpen = true;
    }

    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        writeStartElement(prefix, localName, namespaceURI);
        emptyElementOpen = true;
    }

    /**
     * The flag is cleared before writeEndElement runs because writeEndElement calls back into this
     * method; clearing it afterwards would recurse without end. Example: writeEmptyElement("a")
     * then writeCharacters("x") creates a and leaves currentNode on it. Then this method closes a,
     * and the text is appended to a's parent.
     */
    private void closeEmptyElement() throws XMLStreamException {
        if (emptyElementOpen) {
            emptyElementOpen = false;
            writeEndElement();
        }
    }

    public NamespaceContext getNamespaceContext() {
        return context;
    }

    public void setNamespaceContext(NamespaceContext nc) {
        // The given context is consulted only when local bindings resolve nothing; it does not
        // replace them.
        context.setRootContext(nc);
    }

    public String getPrefix(String namespaceURI) {
        return context.getPrefix(namespaceURI);
    }

    public void setDefaultNamespace(String namespaceURI) {
        // Binds the empty prefix in the current scope only; nothing is written to the tree.
        context.addNamespace("", namespaceURI);
    }

    public void setPrefix(String prefix, String namespaceURI) {
        if (prefix == null) {
            throw new IllegalArgumentException("Prefix cannot be null");
        }
        if (namespaceURI == null || namespaceURI.length() == 0) {
            throw new IllegalArgumentException("The namespace URI cannot be null");
        }
        context.addNamespace(prefix, namespaceURI);
    }

    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
        writeNamespace("", namespaceURI);
    }

    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
        if (prefix == null) {
            throw new XMLStreamException("Prefix cannot be null");
        }
        if (namespaceURI == null) {
            throw new XMLStreamException("NamespaceURI cannot be null");
        }
        // At the top level currentNode may be the Document, which cannot carry attributes.
        if (!(currentNode instanceof Element)) {
            throw new IllegalStateException("The current DOM node does not allow namespaces");
        }
        String qname = XMLUtil.makeXMLNS(prefix);
        Element element = (Element)currentNode;
        // The declaration becomes an attribute in the xmlns namespace on the current element; the
        // namespace context is left unchanged.
        element.setAttributeNS("http://www.w3.org/2000/xmlns/", qname, namespaceURI);
    }

    public void writeAttribute(String localName, String value) throws XMLStreamException {
        if (localName == null) {
            throw new XMLStreamException("Local name cannot be null");
        }
        if (value == null) {
            throw new XMLStreamException("Attribute value cannot be null");
        }
        if (!(currentNode instanceof Element)) {
            throw new IllegalStateException("The current DOM node does not allow attribute");
        }
        // Creates an attribute without a namespace. setAttributeNode replaces any existing
        // attribute of the same name.
        Attr attr = ownerDoc.createAttribute(localName);
        attr.setValue(value);
        Element element = (Element)currentNode;
        element.setAttributeNode(attr);
    }

    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
        if (!(currentNode instanceof Element)) {
            throw new IllegalStateException("Current DOM node does not allow attributes");
        }
        // An unbound URI yields a null prefix, which the four-argument overload rejects with an
        // XMLStreamException.
        String prefix = context.getPrefix(namespaceURI);
        writeAttribute(prefix, namespaceURI, localName, value);
    }

    public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
        if (prefix == null) {
            throw new XMLStreamException("Prefix cannot be null");
        }
        if (namespaceURI == null) {
            throw new XMLStreamException("Namespace uri cannot be null");
        }
        if (localName == null) {
            throw new XMLStreamException("Local name cannot be null");
        }
        if (value == null) {
            throw new XMLStreamException("Attribute value cannot be null");
        }
        if (!(currentNode instanceof Element)) {
            throw new IllegalStateException("Current DOM node does not allow attributes");
        }
        String qname = XMLUtil.makeQName(namespaceURI, localName, prefix);
        // setAttributeNodeNS replaces an attribute with the same namespace URI and local name.
        Attr attr = ownerDoc.createAttributeNS(namespaceURI, qname);
        attr.setValue(value);
        Element element = (Element)currentNode;
        element.setAttributeNodeNS(attr);
    }

    public void writeCharacters(String text) throws XMLStreamException {
        closeEmptyElement();
        Text node = ownerDoc.createTextNode(text);
        currentNode.appendChild(node);
    }

    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
        closeEmptyElement();
        // Copies len chars from start. A range outside the array makes the String constructor
        // throw IndexOutOfBoundsException.
        String data = new String(text, start, len);
        Text node = ownerDoc.createTextNode(data);
        currentNode.appendChild(node);
    }

    public void writeCData(String data) throws XMLStreamException {
        closeEmptyElement();
        CDATASection node = ownerDoc.createCDATASection(data);
        currentNode.appendChild(node);
    }

    public void writeEntityRef(String name) throws XMLStreamException {
        closeEmptyElement();
        EntityReference node = ownerDoc.createEntityReference(name);
        currentNode.appendChild(node);
    }

    public void writeProcessingInstruction(String target) throws XMLStreamException {
        writeProcessingInstruction(target, null);
    }

    public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
        closeEmptyElement();
        ProcessingInstruction node = ownerDoc.createProcessingInstruction(target, data);
        currentNode.appendChild(node);
    }

    public void writeComment(String data) throws XMLStreamException {
        closeEmptyElement();
        Comment node = ownerDoc.createComment(data);
        currentNode.appendChild(node);
    }

    public void writeDTD(String dtd) throws XMLStreamException {
        // Any DTD is refused with an unchecked exception rather than an XMLStreamException.
        throw new UnsupportedOperationException();
    }

    public Object getProperty(String name) {
        return null;
    }
}
