/*
 * Keeps namespace bindings in two scoped tables, one from prefix to URI and one from URI to
 * prefix. Both are updated together, so lookups work in either direction. openScope and closeScope
 * must be called in pairs that follow element nesting. When a table holds no binding, lookups fall
 * through to an optional root context.
 */
package com.fensalor.xml.stream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;

public class NamespaceContextImpl implements NamespaceContext {
    private ScopeTable prefixTable;
    private ScopeTable uriTable;
    private NamespaceContext rootContext;

    public NamespaceContextImpl() {
        prefixTable = new ScopeTable();
        uriTable = new ScopeTable();
        // The xml and xmlns prefixes are bound before any scope is opened.
        addNamespace("xml", "http://www.w3.org/XML/1998/namespace");
        addNamespace("xmlns", "http://www.w3.org/2000/xmlns/");
    }

    public void setRootContext(NamespaceContext rootContext) {
        this.rootContext = rootContext;
    }
    
    public NamespaceContext getRootContext() {
        return rootContext;
    }

    public void openScope() {
        prefixTable.openScope();
        uriTable.openScope();
    }

    public void closeScope() {
        prefixTable.closeScope();
        uriTable.closeScope();
    }

    public void addNamespace(String prefix, String namespaceURI) {
        prefixTable.put(prefix, namespaceURI);
        uriTable.put(namespaceURI, prefix);
    }

    public void removeNamespace(String prefix, String namespaceURI) {
        // Records null for the prefix and for the URI, in both tables, instead of deleting
        // entries.
        prefixTable.put(prefix, null);
        uriTable.put(namespaceURI, null);
    }

    public int getDepth() {
        // Depth is read from the prefix table alone, which matches the URI table because both are
        // opened and closed together.
        return prefixTable.getDepth();
    }

    public String getNamespaceURI(String prefix) {
        String uri = prefixTable.get(prefix);
        // Only a null local result consults the root context; a local binding always wins.
        if (uri == null && rootContext != null) {
            return rootContext.getNamespaceURI(prefix);
        } else {
            return uri;
        }
    }

    public String getDefaultNamespaceURI() {
        return getNamespaceURI("");
    }

    public String getPrefix(String uri) {
        // The URI-to-prefix table answers this directly, without scanning the prefix bindings.
        String prefix = uriTable.get(uri);
        if (prefix == null && rootContext != null) {
            return rootContext.getPrefix(uri);
        } else {
            return prefix;
        }
    }

    public Iterator getPrefixes(String namespaceUri) {
        // Only local bindings are listed here. The root context is not consulted. A prefix that an
        // inner scope binds to another URI is left out.
        List<String> prefixes = new ArrayList<String>();
        for (String prefix : uriTable.getAll(namespaceUri)) {
            if (namespaceUri.equals(prefixTable.get(prefix))) {
                prefixes.add(prefix);
            }
        }
        return prefixes.iterator();
    }
}
