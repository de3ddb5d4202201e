/*
 * Holds a namespace declaration as an attribute event of type NAMESPACE. It derives its attribute
 * name from the prefix and its value from the namespace URI, not from the fields inherited from
 * AttributeImpl. As a result, the inherited setName and setValue change neither what is returned
 * nor what is written.
 */
package com.fensalor.xml.stream.event;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.stream.events.Namespace;

/**
 * The implementation of <code>Namespace</code> event type: an xmlns or
 * xmlns:prefix attribute. A null or empty prefix declares the default
 * namespace.
 */
public class NamespaceImpl extends AttributeImpl implements Namespace {

    public NamespaceImpl() {
        super(NAMESPACE);
    }

    public String getPrefix() {
        return prefix == null ? "" : prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getNamespaceURI() {
        return namespaceURI;
    }

    public void setNamespaceURI(String namespaceURI) {
        this.namespaceURI = namespaceURI;
    }

    public boolean isDefaultNamespaceDeclaration() {
        return prefix == null || prefix.length() == 0;
    }

    /**
     * A prefix "p" gives local part "p" with prefix "xmlns", which writes as xmlns:p; no prefix
     * gives local part "xmlns" with no prefix, which writes as xmlns.
     */
    public QName getName() {
        if (isDefaultNamespaceDeclaration()) {
            return new QName(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, XMLConstants.XMLNS_ATTRIBUTE);
        }
        return new QName(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, prefix, XMLConstants.XMLNS_ATTRIBUTE);
    }

    public String getValue() {
        return namespaceURI;
    }

    private String prefix;
    private String namespaceURI;
}
