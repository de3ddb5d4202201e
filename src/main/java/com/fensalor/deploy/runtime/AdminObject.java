/*
 * Holds one adminobject element's interface name, class name and config properties, filled either
 * through the reading constructor or by a later readXml call on a reader positioned at that
 * element.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

/**
 * resource adapter module的adminobject元数据
 */
public class AdminObject {
    private String interfaceName;
    private String className;
    private ConfigProperties configProperties = new ConfigProperties();

    public AdminObject() {
    }

    public AdminObject(XmlReader in) throws IOException, ScanException {
        readXml(in);
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getClassName() {
        return className;
    }

    public ConfigProperties getConfigProperties() {
        return configProperties;
    }

    /**
     * The reader is consumed in this fixed order, so the element must list the interface, then the
     * class, then its properties, before its end tag.
     */
    public void readXml(XmlReader in) throws IOException, ScanException {
        in.takeStart("adminobject");
        interfaceName = in.takeLeaf("adminobject-interface");
        className = in.takeLeaf("adminobject-class");
        configProperties.readXml(in);
        in.takeEnd("adminobject");
    }

}
