/*
 * Describes one message destination read from a deployment descriptor and reports the JNDI name to
 * use for it.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

public class MessageDestination {

    private String name;
    private String jndiName;
    private String mappedName;
    private String lookupName;

    public MessageDestination() {
    }

    public MessageDestination(XmlReader xr) throws IOException, ScanException {
        readXml(xr);
    }

    public String getName() {
        return this.name;
    }

    public String getJndiName() {
        // Precedence is jndiName, then mapped-name, then lookup-name; with only lookup-name read,
        // that value is returned, and null when none is set.
        if (jndiName != null) {
            return jndiName;
        } else if (mappedName != null) {
            return mappedName;
        } else {
            return lookupName;
        }
    }

    public void setJndiName(String jndiName) {
        this.jndiName = jndiName;
    }

    public void readXml(XmlReader xr) throws IOException, ScanException {
        xr.takeStart("message-destination");
        Descriptor.skipDesciptionGroup(xr);
        this.name = xr.takeLeaf("message-destination-name");
        // Optional leaves read in this order, mapped-name before lookup-name, after the required
        // name.
        this.mappedName = xr.peekLeaf("mapped-name");
        this.lookupName = xr.peekLeaf("lookup-name");        
        xr.takeEnd("message-destination");
    }

}
