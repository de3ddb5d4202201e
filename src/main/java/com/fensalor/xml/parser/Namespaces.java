/*
 * Holds prefix-to-URI bindings as pairs in one flat array, with the prefix at i*2 and the URI at
 * i*2+1. It can copy another instance or collect the `xmlns` declarations from a SAX attribute
 * list. Lookups by prefix or URI scan in order and return the first match. Adds grow the array by
 * doubling, and removes shift later pairs down.
 */
package com.fensalor.xml.parser;

import org.xml.sax.Attributes;

public class Namespaces {
    private int length;
    private String[] data;

    private static final int PREFIX_FIELD       = 0;
    private static final int URI_FIELD          = 1;
    private static final int MAX_FIELD          = 2;
    
    public Namespaces() {
        length = 0;
        data = null;
    }

    /**
     * Copies the pairs of `ns` into an exactly sized array.
     */
    public Namespaces(Namespaces ns) {
        setNamespaces(ns);
    }

    public Namespaces(Attributes atts) {
        setNamespaces(atts);
    }

    public int getLength() {
        return length;
    }

    private String get(int index, int field) {
        return index >= 0 && index < length
               ? data[index * MAX_FIELD + field] : null;
    }

    private void set(int index, int field, String value) {
        if (index >= 0 && index < length) {
            data[index * MAX_FIELD + field] = value;
        } else {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    public String getPrefix(int index) {
        return get(index, PREFIX_FIELD);
    }

    public String getNamespaceURI(int index) {
        return get(index, URI_FIELD);
    }

    /**
     * Stored prefixes must be non-null for this scan. The first match wins, so an earlier binding
     * of the same prefix hides a later one.
     */
    public String getNamespaceURI(String prefix) {
        for (int i = 0, length2 = length * MAX_FIELD; i < length2; i += MAX_FIELD) {
            if (data[i + PREFIX_FIELD].equals(prefix)) {
                return data[i + URI_FIELD];
            }
        }
        return null;
    }

    public String getPrefix(String uri) {
        for (int i = 0, length2 = length * MAX_FIELD; i < length2; i += MAX_FIELD) {
            if (data[i + URI_FIELD].equals(uri)) {
                return data[i + PREFIX_FIELD];
            }
        }
        return null;
    }

    public void clear() {
        length = 0;
    }

    public void setNamespaces(Namespaces ns) {
        clear();
        length = ns.getLength();
        data = new String[length * MAX_FIELD];
        for (int i = 0; i < length; i++) {
            data[i * MAX_FIELD + PREFIX_FIELD] = ns.getPrefix(i);
            data[i * MAX_FIELD + URI_FIELD] = ns.getNamespaceURI(i);
        }
    }

    /**
     * Appends to the existing pairs without clearing them, unlike `setNamespaces(Namespaces)`.
     * `xmlns` binds the empty prefix, and `xmlns:foo` binds `foo`. Other attributes are skipped.
     */
    public void setNamespaces(Attributes atts) {
        for (int i = 0, count = atts.getLength(); i < count; i++) {
            String qName = atts.getQName(i);
            String value = atts.getValue(i);
            if (qName.equals("xmlns")) {
                addNamespace("", value);
            } else if (qName.startsWith("xmlns:")) {
                String prefix = qName.substring("xmlns:".length());
                addNamespace(prefix, value);
            }
        }
    }

    public void addNamespace(String prefix, String uri) {
        ensureCapacity(length + 1);
        data[length * MAX_FIELD + PREFIX_FIELD] = prefix;
        data[length * MAX_FIELD + URI_FIELD] = uri;
        length++;
    }

    /**
     * For example, removing index 0 of 2 copies the two strings at offsets 2 and 3 down to 0 and
     * 1.
     */
    public void removeNamespace(int index) {
        if (index >= 0 && index < length) {
            data[index * MAX_FIELD + PREFIX_FIELD]  = null;
            data[index * MAX_FIELD + URI_FIELD]  = null;
            if (index < length - 1) {
                System.arraycopy(data, (index + 1) * MAX_FIELD,
                                 data, index * MAX_FIELD,
                                 (length - index - 1) * MAX_FIELD);
            }
            length--;
        } else {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    public void setPrefix(int index, String prefix) {
        set(index, PREFIX_FIELD, prefix);
    }

    public void setNamespaceURI(int index, String uri) {
        set(index, URI_FIELD, uri);
    }

    /**
     * Counts pairs. A fresh allocation returns at once because it is already exactly `n*2` long;
     * otherwise the capacity doubles until it fits.
     */
    private void ensureCapacity(int n) {
        // an empty array cannot grow by doubling, so allocate it afresh
        if (n > 0 && (data == null || data.length == 0)) {
            data = new String[n * MAX_FIELD];
            return;
        }
        int max = data.length;
        if (max >= n * MAX_FIELD)
            return;
        while (max < n * MAX_FIELD)
            max *= 2;
        String[] newData = new String[max];
        System.arraycopy(data, 0, newData, 0, length * MAX_FIELD);
        data = newData;
    }    
}
