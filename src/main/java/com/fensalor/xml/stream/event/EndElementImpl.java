/*
 * Holds the end of an element: its qualified name and the namespaces leaving scope there. Only the
 * name is written, as </prefix:local>; the namespaces are only handed back through getNamespaces.
 */
package com.fensalor.xml.stream.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.Namespace;

/**
 * The implementation of <code>EndElement</code> event type; its namespaces
 * are those going out of scope.
 */
public class EndElementImpl extends XMLEventImpl implements EndElement {

    public EndElementImpl() {
        super(END_ELEMENT);
    }

    public EndElement asEndElement() {
        return this;
    }

    public QName getName() {
        return name;
    }

    public void setName(QName name) {
        this.name = name;
    }

    public Iterator getNamespaces() {
        return namespaces.iterator();
    }

    /**
     * Keeps the given list itself, so later changes to it show through getNamespaces.
     */
    public void setNamespaces(List<Namespace> namespaces) {
        this.namespaces = namespaces;
    }

    /**
     * Copies the iterator into a new list; a null iterator gives an empty list, and any element
     * that is not a Namespace throws ClassCastException.
     */
    public void setNamespaces(Iterator i) {
        namespaces = new ArrayList<Namespace>();
        while (i != null && i.hasNext()) {
            namespaces.add((Namespace) i.next());
        }
    }

    private QName name;
    private List<Namespace> namespaces = new ArrayList<Namespace>();
}
