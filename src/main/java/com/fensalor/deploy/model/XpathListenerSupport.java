/*
 * Keeps a tree of XPath listeners for a descriptor. The root node holds listeners for every event
 * and one child per XPath string, and each child compiles its expression through DDBeanXPath.
 * Firing an event at a node notifies its own listeners if the bean matches that node's expression,
 * then passes the event on to its children.
 */
package com.fensalor.deploy.model;

import com.fensalor.org.jaxen.XPath;

import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.enterprise.deploy.model.DDBean;
import javax.enterprise.deploy.model.XpathEvent;
import javax.enterprise.deploy.model.XpathListener;

public class XpathListenerSupport {
    private XPath xpath;
    private Vector<XpathListener> listeners;
    private Hashtable<String, XpathListenerSupport> children;

    public XpathListenerSupport() {
    }

    public XpathListenerSupport(String xpath) {
        this.xpath = DDBeanXPath.newInstance(xpath);
    }

    public synchronized void addXpathListener(XpathListener l) {
        if (listeners == null) {
            listeners = new Vector<XpathListener>();
        }
        listeners.addElement(l);
    }

    public synchronized void removeXpathListener(XpathListener l) {
        if (listeners == null) {
            return;
        }
        listeners.removeElement(l);
    }

    public synchronized void addXpathListener(String xpath, XpathListener l) {
        if (children == null) {
            children = new Hashtable<String, XpathListenerSupport>();
        }
        XpathListenerSupport xls = children.get(xpath);
        if (xls == null) {
            xls = new XpathListenerSupport(xpath);
            children.put(xpath, xls);
        }
        xls.addXpathListener(l);
    }

    public synchronized void removeXpathListener(String xpath, XpathListener l) {
        if (children == null) {
            return;
        }
        XpathListenerSupport xls = children.get(xpath);
        if (xls == null) {
            return;
        }
        xls.removeXpathListener(l);
        // Empty children are pruned, so hasListeners on the parent turns false once the last
        // listener for a path is removed.
        if (!xls.hasListeners()) {
            children.remove(xpath);
        }
    }

    public synchronized boolean hasListeners() {
        if (listeners != null && !listeners.isEmpty()) {
            return true;
        }
        if (children != null && !children.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * A node with no expression, the root, accepts every bean; a non-matching bean stops here
     * without reaching this node's children. Listeners run while this object's lock is held.
     */
    public synchronized void fireXpathEvent(DDBean bean, Object data) {
        if (xpath != null && !matches(bean)) {
            return;
        }
        if (listeners != null && listeners.size() > 0) {
            XpathEvent e = new XpathEvent(bean, data);
            for (XpathListener l : listeners) {
                l.fireXpathEvent(e);
            }
        }
        if (children != null) {
            for (XpathListenerSupport xls : children.values()) {
                xls.fireXpathEvent(bean, data);
            }
        }
    }

    /**
     * Evaluates the expression with the bean as context: a Boolean first result is the answer,
     * otherwise the bean matches only if it is among the selected nodes, and any evaluation error
     * counts as no match.
     */
    private boolean matches(DDBean dd) {
        try {
            List nodes = xpath.selectNodes(dd);
            if (nodes == null || nodes.size() <= 0) {
                return false;
            }
            Object firstNode = nodes.get(0);
            if (firstNode instanceof Boolean) {
                return ((Boolean)firstNode).booleanValue();
            }
            return nodes.contains(dd);
        } catch (Exception e) {
            return false;
        }
    }
}
