/*
 * Holds one attribute event: a qualified name, a value, a DTD type that starts as "CDATA", and a
 * specified flag that starts true. XMLEventImpl writes only the name and the value, as
 * name="value", so the DTD type and the flag reach only callers of the getters.
 */
package com.fensalor.xml.stream.event;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

/**
 * The implementation of <code>Attribute</code> event type.
 */
public class AttributeImpl extends XMLEventImpl implements Attribute {

    public AttributeImpl() {
        super(ATTRIBUTE);
    }

    /**
     * Lets a subclass keep these fields under another event type, as NamespaceImpl does with
     * NAMESPACE.
     */
    protected AttributeImpl(int eventType) {
        super(eventType);
    }

    public QName getName() {
        return name;
    }

    public void setName(QName name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDTDType() {
        return dtdType;
    }

    public void setDTDType(String dtdType) {
        this.dtdType = dtdType;
    }

    public boolean isSpecified() {
        return specified;
    }

    public void setSpecified(boolean specified) {
        this.specified = specified;
    }

    private QName name;
    private String value;
    private String dtdType = "CDATA";
    private boolean specified = true;
}
