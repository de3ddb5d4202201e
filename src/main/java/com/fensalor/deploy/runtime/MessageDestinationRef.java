/*
 * Models a message-destination-ref: it is read from XML, resolved by link against a module's
 * message destinations, and then turned into a JNDI Reference. Once a referent is linked, its JNDI
 * name takes over from the inherited jndiName field.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.naming.jndi.factories.RefObjectFactory;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * 表示message-destination-ref元素的信息
 */
public class MessageDestinationRef extends NamedObject implements Resolveable {

    private String usage;
    private String link;
    private MessageDestination referent;

    MessageDestinationRef() {
    }

    public MessageDestinationRef(String name, String type) {
        super(name, type);
    }

    public String getUsage() {
        return this.usage;
    }

    public String getLink() {
        return this.link;
    }

    public MessageDestination getReferent() {
        return referent;
    }

    public void setReferent(MessageDestination referent) {
        this.referent = referent;
    }

    public String getJndiName() {
        // The referent's name wins even when jndiName is also set.
        return referent != null ? referent.getJndiName() : jndiName;
    }

    public boolean isResolved() {
        // An empty jndiName string counts as unresolved, the same as null.
        return referent != null || (jndiName != null && jndiName.length() > 0);
    }

    /**
     * Runs super.override first, then copies only the non-null usage, link and referent of r, so
     * unset values in r never clear these; r must be a MessageDestinationRef or the cast fails.
     */
    public void override(NamedObject r) {
        super.override(r);
        MessageDestinationRef that = (MessageDestinationRef) r;
        if (that.usage != null) {
            this.usage = that.usage;
        }
        if (that.link != null) {
            this.link = that.link;
        }
        if (that.referent != null) {
            this.referent = that.referent;
        }
    }

    public boolean resolve(J2EEModule module, String link) {
        // An existing referent is kept and link is ignored; false only when the module has no
        // destination under link.
        if (referent != null) {
            return true;
        }
        MessageDestination md = module.getMessageDestination(link);
        if (md == null) {
            return false;
        }
        setReferent(md);
        return true;
    }

    public Object getObject() {
        if (isResolved() == false) {
            return null;
        }
        // The JNDI name goes into a "url" address, and RefObjectFactory is named as the factory
        // that later builds the object.
        return new Reference(getType(),
                new StringRefAddr("url", getJndiName()),
                RefObjectFactory.class.getName(), null);
    }

    public void readXml(XmlReader xr) throws IOException, ScanException {
        xr.takeStart("message-destination-ref");
        Descriptor.skipDescription(xr);
        name = xr.takeLeaf("message-destination-ref-name");
        type = xr.takeLeaf("message-destination-type");
        // usage is required here, while link is optional.
        usage = xr.takeLeaf("message-destination-usage");
        link = xr.peekLeaf("message-destination-link");
        readInjections(xr);
        xr.takeEnd("message-destination-ref");
    }
}
