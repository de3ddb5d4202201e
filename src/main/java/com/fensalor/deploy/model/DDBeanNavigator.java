/*
 * Lets the Jaxen XPath engine walk DDBean trees. The root bean is the document node, other
 * DDBeanImpl objects are elements, Attribute objects are attributes, and plain Strings in a bean's
 * content are text nodes. Namespaces, comments and processing instructions are not modeled, so
 * those methods answer null or false. One shared instance connects queries to DDBeanXPath for
 * parsing expressions and to DDBeanParser for loading other documents.
 */
package com.fensalor.deploy.model;

import com.fensalor.org.jaxen.DefaultNavigator;
import com.fensalor.org.jaxen.FunctionCallException;
import com.fensalor.org.jaxen.XPath;
import com.fensalor.org.jaxen.saxpath.SAXPathException;
import com.fensalor.org.jaxen.util.SingleObjectIterator;

import java.util.Iterator;

/**
 * Navigation for DDBean SPI.
 */
public class DDBeanNavigator extends DefaultNavigator {
    // Single instance.
    private static final DDBeanNavigator singleton = new DDBeanNavigator();
    /**
     * Holds no state, so the one instance serves every query.
     */
    public static DDBeanNavigator getInstance() { return singleton; }


    @Override
    public Iterator getChildAxisIterator(Object contextNode) {
        // The child axis holds both text strings and child beans in document order; a bean with no
        // content yields null.
        if (contextNode instanceof DDBeanImpl)
            return ((DDBeanImpl)contextNode).childIterator();
        return null;
    }

    @Override
    public Iterator getParentAxisIterator(Object contextNode) {
        Object parent = null;
        // The root reports itself as its parent, beans report their parent bean, and attributes
        // report their owning bean; other nodes, or a bean without a parent, give null.
        if (contextNode instanceof DDBeanRootImpl)
            parent = contextNode;
        else if (contextNode instanceof DDBeanImpl)
            parent = ((DDBeanImpl)contextNode).getParent();
        else if (contextNode instanceof Attribute)
            parent = ((Attribute)contextNode).getParent();
        if (parent == null)
            return null;
        return new SingleObjectIterator(parent);
    }

    @Override
    public Iterator getAttributeAxisIterator(Object contextNode) {
        if (contextNode instanceof DDBeanImpl)
            return ((DDBeanImpl)contextNode).attributeIterator();
        return null;
    }

    @Override
    public Iterator getNamespaceAxisIterator(Object contextNode) {
        // namespaces not supported
        return null;
    }

    @Override
    public Object getDocument(String url) throws FunctionCallException {
        try {
            // Parses the URL without validation into a new, separate tree.
            return new DDBeanParser().parse(url, false);
        }
        catch (Exception ex) {
            // Any parse failure is wrapped in FunctionCallException, together with the URI.
            throw new FunctionCallException("Failed to parse document for URI: "+url, ex);
        }
    }

    @Override
    public Object getDocumentNode(Object contextNode) {
        if (contextNode instanceof DDBeanImpl)
            return ((DDBeanImpl)contextNode).getRoot();
        else if (contextNode instanceof Attribute)
            return ((Attribute)contextNode).getParent().getRoot();
        else
            return null;
    }

    @Override
    public Object getParentNode(Object contextNode) {
        if (contextNode instanceof DDBeanImpl)
            return ((DDBeanImpl)contextNode).getParent();
        else if (contextNode instanceof Attribute)
            return ((Attribute)contextNode).getParent();
        else
            return null;
    }

    // Namespace not supported.
    @Override
    public String getElementNamespaceUri(Object element) {
        return null;
    }

    @Override
    public String getElementName(Object element) {
        // Elements match by plain name only; name and qualified name are the same because
        // namespaces are not modeled.
        return ((DDBeanImpl)element).getName();
    }

    @Override
    public String getElementQName(Object element) {
        return ((DDBeanImpl)element).getName();
    }

    @Override
    public String getAttributeNamespaceUri(Object attribute) {
        return null;
    }

    @Override
    public String getAttributeName(Object attribute) {
        return ((Attribute)attribute).getName();
    }

    @Override
    public String getAttributeQName(Object attribute) {
        return ((Attribute)attribute).getName();
    }

    @Override
    public boolean isDocument(Object object) {
        return object instanceof DDBeanRootImpl;
    }

    @Override
    public boolean isElement(Object object) {
        // The root is also a DDBeanImpl, so it is excluded here and treated only as the document.
        return object instanceof DDBeanImpl &&
            !(object instanceof DDBeanRootImpl);
    }

    @Override
    public boolean isAttribute(Object object) {
        return object instanceof Attribute;
    }

    @Override
    public boolean isNamespace(Object object) {
        return false;
    }

    @Override
    public boolean isComment(Object object) {
        return false;
    }

    @Override
    public boolean isText(Object object) {
        // Any String counts as a text node, which covers the String entries in a bean's content
        // list.
        return object instanceof String;
    }

    @Override
    public boolean isProcessingInstruction(Object object) {
        return false;
    }

    @Override
    public String getCommentStringValue(Object comment) {
        return null;
    }

    @Override
    public String getElementStringValue(Object object) {
        // The value is the bean's own joined text only; getText skips child beans, so descendants'
        // text is not included.
        return ((DDBeanImpl)object).getText();
    }

    @Override
    public String getAttributeStringValue(Object object) {
        return ((Attribute)object).getValue();
    }

    @Override
    public String getNamespaceStringValue(Object object) {
        return null;
    }

    @Override
    public String getTextStringValue(Object object) {
        return (String)object;
    }

    @Override
    public String getNamespacePrefix(Object object) {
        return null;
    }

    @Override
    public String translateNamespacePrefixToUri(String prefix, Object element) {
        return null;
    }

    @Override
    public XPath parseXPath(String contextNode) throws SAXPathException {
        // The argument is the XPath expression string, which DDBeanXPath compiles.
        return DDBeanXPath.newInstance(contextNode);
    }

    // Node type codes: 9 document, 1 element, 2 attribute, 3 text, 14 unknown.
    @Override
    public short getNodeType(Object node) {
        // The root is checked before DDBeanImpl because it is a subclass; in the other order it
        // would be reported as an element.
        if (node instanceof DDBeanRootImpl)
            return 9;
        else if (node instanceof DDBeanImpl)
            return 1;
        else if (node instanceof Attribute)
            return 2;
        else if (node instanceof String)
            return 3;
        else
            return 14;
    }
}
