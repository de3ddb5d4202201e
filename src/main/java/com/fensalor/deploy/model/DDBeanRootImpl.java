/*
 * Serves as the document node of the DDBean tree. It is its own root, with path "/", holds at most
 * one top-level element, and carries the DTD public and system IDs. Beans report additions,
 * removals and changes to it, and it turns them into XpathEvents through listener support created
 * on the first registration. Module type and DTD version come from the attached
 * DeployableObjectImpl. write emits the XML declaration, an optional DOCTYPE, and then the element
 * tree.
 */
package com.fensalor.deploy.model;

import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.enterprise.deploy.model.DDBeanRoot;
import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.model.XpathEvent;
import javax.enterprise.deploy.model.XpathListener;
import javax.enterprise.deploy.shared.ModuleType;

/**
 * Implementation of the DDBeanRoot SPI.
 */
public class DDBeanRootImpl extends DDBeanImpl implements DDBeanRoot {
    // Deployable object.
    protected DeployableObjectImpl deployableObject;

    // Top-level root element, such as <foo> for <foo><bar/>&gt;foo&lt;</bar></foo>
    protected DDBeanImpl rootBean;

    // Xpath listener support.
    protected XpathListenerSupport listeners;

    // DTD.
    protected String publicId;
    protected String systemId;

    // Constructor.
    DDBeanRootImpl(String publicId, String systemId) {
        // A null parent skips the parent-based setup in DDBeanImpl, so root and path are assigned
        // right after.
        super(null, "");
        // The self-reference is what children pick up through parent.getRoot().
        root = this;
        path = "/";
        this.publicId = publicId;
        this.systemId = systemId;
    }

    @Override
    public DeployableObject getDeployableObject() {
        return deployableObject;
    }

    void setDeployableObject(DeployableObjectImpl deployableObject) {
        this.deployableObject = deployableObject;
    }

    @Override
    public ModuleType getType() {
        // Requires setDeployableObject to have been called, since type, DTD versions and filename
        // all come from it.
        return deployableObject.getType();
    }

    @Override
    public String getModuleDTDVersion() {
        return deployableObject.getModuleDTDVersion();
    }

    @Override
    public String getDDBeanRootVersion() {
        return deployableObject.getModuleDTDVersion();
    }

    @Override
    public String getFilename() {
        // Maps the module type to its descriptor path, e.g. WAR gives "WEB-INF/web.xml"; a type
        // not listed returns null.
        ModuleType type = getType();
        if (type == ModuleType.EAR)
            return "META-INF/application.xml";
        else if (type == ModuleType.EJB)
            return "META-INF/ejb-jar.xml";
        else if (type == ModuleType.WAR)
            return "WEB-INF/web.xml";
        else if (type == ModuleType.RAR)
            return "META-INF/ra.xml";
        else if (type == ModuleType.CAR)
            return "META-INF/application-client.xml";
        else
            return null;
    }

    @Override
    public void addXpathListener(String xpath,
            XpathListener listener) {
        // Created on first registration; until then the beanAdded, beanRemoved and beanChanged
        // methods do nothing.
        if (listeners == null) {
            listeners = new XpathListenerSupport();
        }
        listeners.addXpathListener(xpath, listener);
    }

    @Override
    public void removeXpathListener(String xpath,
            XpathListener listener) {
        // Removing before any listener was added is a no-op.
        if (listeners == null) {
            return;
        }
        listeners.removeXpathListener(xpath, listener);
    }

    // Fires events.
    protected void beanAdded(DDBeanImpl bean) {
        if (listeners != null) {
            listeners.fireXpathEvent(bean, XpathEvent.BEAN_ADDED);
        }
    }

    // Fires events.
    protected void beanRemoved(DDBeanImpl bean) {
        if (listeners != null) {
            listeners.fireXpathEvent(bean, XpathEvent.BEAN_REMOVED);
        }
    }

    // Fires events.
    protected void beanChanged(DDBeanImpl bean) {
        if (listeners != null) {
            listeners.fireXpathEvent(bean, XpathEvent.BEAN_CHANGED);
        }
    }

    @Override
    public void setText(String text) {
        throw new IllegalStateException("Cannot set text value of root DDBean");
    }

    @Override
    public DDBeanImpl addChildBean(String name) {
        // A document has one top-level element; a second call throws and leaves the first element
        // in place.
        if (rootBean != null) {
            throw new IllegalStateException("Root element already exists");
        }
        // The superclass call adds the element to content and fires BEAN_ADDED.
        rootBean = super.addChildBean(name);
        return rootBean;
    }

    @Override
    protected boolean removeChildBean(DDBeanImpl child) {
        // Clearing the reference lets a new top-level element be added after the old one is
        // detached.
        if (child == rootBean) {
            rootBean = null;
        }
        return super.removeChildBean(child);
    }

    public String getModuleDTDPublicId() {
        return publicId;
    }

    public void setModuleDTDPublicId(String publicId) {
        this.publicId = publicId;
    }

    public String getModuleDTDSystemId() {
        return systemId;
    }

    public void setModuleDTDSystemId(String systemId) {
        this.systemId = systemId;
    }

    // Write XML.
    @Override
    public void writeXml(XmlWriter writer) throws IOException {
        // Only the top-level element is written; any text held directly by the root is not output.
        if (rootBean == null) {
            throw new IllegalStateException("No root element in deployment descriptor");
        }

        // A DOCTYPE is written only when both IDs are known; either one alone produces none.
        if (publicId != null && systemId != null)
            writer.writeDocType(rootBean.getName(), publicId, systemId);
        rootBean.writeXml(writer);
    }

    // Writes the XML to the output stream.
    public void write(OutputStream os) throws IOException {
        // Defaults to UTF-8.
        write(os, "UTF-8");
    }

    // Writes the XML to the output stream.
    public void write(OutputStream os, String encoding) throws IOException {
        // The same encoding is given to the writer and the declaration, so the declared encoding
        // matches the bytes written.
        XmlWriter writer = new XmlWriter(new OutputStreamWriter(os, encoding));
        writer.writeXmlDeclaration(encoding);
        writeXml(writer);
        // Flushes the writer but closes nothing here; the stream stays with the caller.
        writer.flush();
    }
}
