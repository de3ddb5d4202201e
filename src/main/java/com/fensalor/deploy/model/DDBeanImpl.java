/*
 * Keeps a deployment descriptor as an in-memory element tree. Each bean has a name, an XPath built
 * from its parent's path, attributes, and content that is either one text string or a mixed list
 * of strings and child beans. Every mutator reports the change to the shared root, which fires
 * XPath listener events. XPath queries run through DDBeanXPath, and their results are filtered to
 * beans or turned into text. writeXml walks the tree recursively, emitting attributes and then
 * content in stored order.
 */
package com.fensalor.deploy.model;

import com.fensalor.org.jaxen.JaxenException;
import com.fensalor.xml.writer.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.enterprise.deploy.model.DDBean;
import javax.enterprise.deploy.model.DDBeanRoot;
import javax.enterprise.deploy.model.XpathListener;

/**
 * Implementation of the DDBean SPI.
 */
public class DDBeanImpl implements DDBean {
    // Parent.
    protected DDBeanImpl parent;

    // Root.
    protected DDBeanRootImpl root;

    // Name of the bean, such as "foo" for "<foo>".
    protected String name;

    // XPath of the bean.
    protected String path;

    // Content is either String, to represent unique text content, or
    // List, to represent a list of String and child bean.
    protected Object content;

    // Attributes.
    protected ArrayList<Attribute> attributes;

    // Returns the content as a list.
    protected List getContentList() {
        // Converts lazily: null becomes an empty list and a single string becomes a one-element
        // list, e.g. "abc" gives ["abc"]. After this, content stays a List, so later text and
        // children keep document order.
        if (!(content instanceof List)) {
            List list = new ArrayList();
            if (content != null) {
                list.add((String)content);
            }
            content = list;
        }
        return (List)content;
    }

    // Constructor.
    DDBeanImpl(DDBeanImpl parent, String name) {
        this.parent = parent;
        this.name = name;
        // A parentless bean gets no root or path here; DDBeanRootImpl sets both itself. For parent
        // path "/" and name "web-app" the path is "/web-app"; for parent "/web-app" and name
        // "servlet" it is "/web-app/servlet".
        if (parent != null) {
            root = (DDBeanRootImpl)parent.getRoot();
            String path = parent.getXpath();
            if (!path.endsWith("/")) {
                path = path.concat("/");
            }
            this.path = path.concat(name);
        }
    }

    public DDBean getParent() {
        return parent;
    }

    @Override
    public DDBeanRoot getRoot() {
        return root;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getXpath() {
        return path;
    }

    @Override
    public String getText() {
        // List content joins only the String entries and skips child beans: content ["a", child,
        // "b"] returns "ab".
        if (content == null)
            return "";
        else if (content instanceof String)
            return (String)content;
        else {
            List content = (List)this.content;
            StringBuffer buf = new StringBuffer();
            for (int i = 0, sz = content.size(); i < sz; i++) {
                Object o = content.get(i);
                if (o instanceof String) {
                    buf.append((String)o);
                }
            }
            return buf.toString();
        }
    }

    public void setText(String text) {
        // Replaces all content, including any child beans held in the list, with the single
        // string.
        this.content = text;
        // Requires an attached bean, because root is null once detach has run.
        root.beanChanged(this);
    }

    public void addText(String text) {
        // While content is a plain string, new text is concatenated, e.g. "ab" then "cd" gives
        // "abcd". Once the content is a list, the text becomes a separate entry after any
        // children.
        if (content == null) {
            content = text;
        }
        else if (content instanceof String) {
            content = ((String)content).concat(text);
        }
        else {
            getContentList().add(text);
        }
        root.beanChanged(this);
    }

    public String getAttribute(String name) {
        if (attributes != null) {
            Iterator<Attribute> iter = attributes.iterator();
            while (iter.hasNext()) {
                Attribute attr = iter.next();
                if (attr.getName().equals(name)) {
                    return attr.getValue();
                }
            }
        }
        return null;
    }

    public void setAttribute(String name, String value) {
        if (attributes != null) {
            // Names are matched exactly, and the first match is updated or removed.
            for (int i = 0; i < attributes.size(); i++) {
                Attribute attr = attributes.get(i);
                if (attr.getName().equals(name)) {
                    // A null value removes an existing attribute; for an attribute that is not
                    // present, a null value adds nothing and fires no event.
                    if (value == null) {
                        attributes.remove(i);
                    } else {
                        attr.setValue(value);
                    }
                    root.beanChanged(this);
                    return;
                }
            }
        }
        if (value != null) {
            if (attributes == null) {
                attributes = new ArrayList<Attribute>();
            }
            attributes.add(new Attribute(this, name, value));
            root.beanChanged(this);
        }
    }

    public Iterator<Attribute> attributeIterator() {
        // Returns null, not an empty iterator, when no attribute was ever set; the navigator
        // passes this straight through as the attribute axis.
        if (attributes == null) {
            return null;
        } else {
            return attributes.iterator();
        }
    }

    @Override
    public String getId() {
        return getAttribute("id");
    }

    public void setId(String id) {
        setAttribute("id", id);
    }

    public DDBeanImpl addChildBean(String name) {
        // The child's path and root are taken from this bean, so this bean must already be
        // attached.
        DDBeanImpl child = new DDBeanImpl(this, name);
        getContentList().add(child);
        // The event fires after the child is in the content list, so listeners can already reach
        // it through the tree.
        root.beanAdded(child);
        return child;
    }

    public DDBeanImpl addChildBean(String name, String text) {
        addChildBean(name).setText(text);
        // Returns this parent, not the new child, so calls chain to add siblings:
        // addChildBean("a", "1").addChildBean("b", "2").
        return this;
    }

    public Iterator childIterator() {
        if (content == null) {
            return null;
        } else {
            // Also turns string content into a list, so the iterator yields text strings and child
            // beans in order.
            return getContentList().iterator();
        }
    }

    @Override
    public DDBean[] getChildBean(String xpath) {
        try {
            // The expression is evaluated with this bean as the context node, so relative paths
            // resolve from here.
            List list = DDBeanXPath.newInstance(xpath).selectNodes(this);
            if (list == null || list.size() == 0) {
                return null;
            } else {
                Iterator iter = list.iterator();
                while (iter.hasNext()) {
                    Object o = iter.next();
                    // Text and attribute results are dropped and only beans are kept; an
                    // expression that matches only attributes therefore returns null.
                    if (!(o instanceof DDBean)) {
                        iter.remove();
                    }
                }
                if (list.isEmpty()) {
                    return null;
                }

                return (DDBean[])list.toArray(new DDBean[list.size()]);
            }
        }
        catch (JaxenException ex) {
            // A malformed expression also ends in null, after the stack trace is printed, the same
            // as no match.
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public String[] getText(String xpath) {
        try {
            List list = DDBeanXPath.newInstance(xpath).selectNodes(this);
            if (list == null || list.size() == 0) {
                return null;
            } else {
                String[] texts = new String[list.size()];
                for (int i = 0; i < texts.length; i++) {
                    Object o = list.get(i);
                    // Each result becomes one string by kind: a bean's joined text, an attribute's
                    // value, or toString for text and other values.
                    if (o instanceof DDBean) {
                        texts[i] = ((DDBean)o).getText();
                    } else if (o instanceof Attribute) {
                        texts[i] = ((Attribute)o).getValue();
                    } else {
                        texts[i] = o.toString();
                    }
                }
                return texts;
            }
        }
        catch (JaxenException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void detach() {
        // A bean without a parent, either the root or one already detached, is left unchanged.
        if (parent != null) {
            // The removal event fires while the bean still has its parent and path, before it is
            // unlinked.
            root.beanRemoved(this);
            parent.removeChildBean(this);
            parent = null;
            root = null;
        }
    }

    // Removes an immediate child. Returns true on success.
    protected boolean removeChildBean(DDBeanImpl child) {
        if (content instanceof List) {
            List content = (List)this.content;
            for (int i = 0, sz = content.size(); i < sz; i++) {
                // Compares by identity, so a sibling with the same name and content is never
                // removed in its place.
                if (content.get(i) == child) {
                    content.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void addXpathListener(String xpath, XpathListener listener) {
        // Relative paths are joined to this bean's path, e.g. "servlet" on "/web-app" registers
        // "/web-app/servlet"; every listener is kept on the root.
        if (!xpath.startsWith("/"))
            xpath = getXpath()+"/"+xpath;
        root.addXpathListener(xpath, listener);
    }

    @Override
    public void removeXpathListener(String xpath, XpathListener listener) {
        if (!xpath.startsWith("/"))
            xpath = getXpath()+"/"+xpath;
        root.removeXpathListener(xpath, listener);
    }

    public String[] getAttributeNames() {
        // Unlike attributeIterator, this returns an empty array rather than null when there are no
        // attributes.
        if (attributes == null)
            return new String[0];
        String[] names = new String[attributes.size()];
        for (int i = 0; i < attributes.size(); i++) {
            names[i] = attributes.get(i).getName();
        }
        return names;
    }

    public String getAttributeValue(String name) {
        return getAttribute(name);
    }

    // Write XML.
    public void writeXml(XmlWriter writer) throws IOException {
        writer.writeStartTag(name);

        if (attributes != null) {
            Iterator<Attribute> iter = attributes.iterator();
            while (iter.hasNext()) {
                Attribute attr = iter.next();
                attr.writeXml(writer);
            }
        }
        // Attributes are written right after the start tag and before any text or child.
        if (content instanceof String) {
            writer.writeText((String)content);
        }
        else if (content instanceof List) {
            List content = (List)this.content;
            for (int i = 0, sz = content.size(); i < sz; i++) {
                Object o = content.get(i);
                if (o instanceof String)
                    writer.writeText((String)o);
                else {
                    // Any list entry that is not a String is treated as a child bean and written
                    // recursively, so the output nests like the tree.
                    DDBeanImpl child = (DDBeanImpl)o;
                    child.writeXml(writer);
                }
            }
        }

        writer.writeEndTag(name);
    }
}
