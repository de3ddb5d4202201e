/*
 * Holds one name/value pair of a descriptor bean element together with a link to the owning
 * DDBeanImpl; the value can be replaced, and writeXml passes the current pair to the writer's
 * writeAttribute.
 */
package com.fensalor.deploy.model;

import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;

/**
 * An XML attribute of a descriptor bean, a node of the XPath navigator.
 */
public class Attribute {
    private DDBeanImpl parent;
    private String name;
    private String value;

    public Attribute(DDBeanImpl parent, String name, String value) {
        this.parent = parent;
        this.name = name;
        this.value = value;
    }

    public DDBeanImpl getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void writeXml(XmlWriter writer) throws IOException {
        writer.writeAttribute(name, value);
    }
}
