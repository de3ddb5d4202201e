/*
 * Holds the data of one start-tag event: its qualified name, its attribute and namespace lists,
 * and an optional namespace context used to resolve prefixes. The allocator and the factory build
 * an empty instance and then fill each part through setters, and the getters hand these parts back
 * as iterators or lookups.
 */
package com.fensalor.xml.stream.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartElement;

/**
 * The implementation of <code>StartElement</code> event type.
 */
public class StartElementImpl extends XMLEventImpl implements StartElement {

    public StartElementImpl() {
        super(START_ELEMENT);
    }

    public StartElement asStartElement() {
        return this;
    }

    public QName getName() {
        return name;
    }

    public void setName(QName name) {
        this.name = name;
    }

    public Iterator getAttributes() {
        return attributes.iterator();
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show
     * through getAttributes.
     */
    public void setAttributes(List<Attribute> attributes) {
        this.attributes = attributes;
    }

    /**
     * Drains the iterator into a fresh list, casting each item, so a non-Attribute element throws
     * ClassCastException and the iterator is left exhausted.
     */
    public void setAttributes(Iterator i) {
        attributes = new ArrayList<Attribute>();
        while (i.hasNext()) {
            this.attributes.add((Attribute) i.next());
        }
    }

    public Iterator getNamespaces() {
        return namespaces.iterator();
    }

    public void setNamespaces(List<Namespace> namespaces) {
        this.namespaces = namespaces;
    }

    public void setNamespaces(Iterator i) {
        namespaces = new ArrayList<Namespace>();
        while (i.hasNext()) {
            namespaces.add((Namespace) i.next());
        }
    }

    /**
     * A linear scan that returns the first attribute whose QName equals name, or null; name must
     * not be null, since equals is called on it.
     */
    public Attribute getAttributeByName(QName name) {
        for (Attribute attr : attributes) {
            if (name.equals(attr.getName())) {
                return attr;
            }
        }

        return null;
    }

    public NamespaceContext getNamespaceContext() {
        return namespaceContext;
    }

    public void setNamespaceContext(NamespaceContext namespaceContext) {
        this.namespaceContext = namespaceContext;
    }

    /**
     * Returns null when no context was set, as for events built by the factory overloads that take
     * none.
     */
    public String getNamespaceURI(String prefix) {
        if (namespaceContext != null) {
            return namespaceContext.getNamespaceURI(prefix);
        }

        return null;
    }

    private QName name;
    private List<Attribute> attributes = new ArrayList<Attribute>();
    private List<Namespace> namespaces = new ArrayList<Namespace>();
    private NamespaceContext namespaceContext;
}
