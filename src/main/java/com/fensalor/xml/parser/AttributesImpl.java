/*
 * A SAX `Attributes` that stores each attribute as six strings in a row of one flat array: URI,
 * local name, qualified name, type, specified value and default value. The field of index i is at
 * i*6+field, and `length` counts live records while the array may be longer. Lookups by name scan
 * the records in order and return the first match. Value reads prefer the specified value and fall
 * back to the default. Adds grow the array through `ensureCapacity`, and removes shift later
 * records down one place.
 */
package com.fensalor.xml.parser;

import org.xml.sax.Attributes;

public class AttributesImpl implements Attributes {

    private int length;
    /**
     * For example, the qualified name of attribute 2 is at 2*6+2 = 14.
     */
    private String[] data;

    private static final int URI_FIELD          = 0;
    private static final int LOCALNAME_FIELD    = 1;
    private static final int QNAME_FIELD        = 2;
    private static final int TYPE_FIELD         = 3;
    private static final int SPECIFIED_VALUE_FIELD = 4;
    private static final int DEFAULT_VALUE_FIELD = 5;
    /**
     * The width of one record, not a field of it.
     */
    private static final int MAX_FIELD          = 6;
    
    public AttributesImpl() {
        length = 0;
        // No array until the first add; `ensureCapacity` allocates it.
        data = null;
    }

    public AttributesImpl(Attributes atts) {
        setAttributes(atts);
    }

    public int getLength() {
        return length;
    }

    /**
     * An out-of-range index yields null instead of throwing, as the SAX getters expect.
     */
    private String get(int index, int field) {
        return index >= 0 && index < length
               ? data[index * MAX_FIELD + field] : null;
    }

    /**
     * Unlike `get`, an out-of-range index here throws.
     */
    private void set(int index, int field, String value) {
        if (index >= 0 && index < length) {
            data[index * MAX_FIELD + field] = value;
        } else {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    public String getURI(int index) {
        return get(index, URI_FIELD);
    }

    public String getLocalName(int index) {
        return get(index, LOCALNAME_FIELD);
    }
    
    public String getQName(int index) {
        return get(index, QNAME_FIELD);
    }

    public String getType(int index) {
        return get(index, TYPE_FIELD);
    }

    public String getSpecifiedValue(int index) {
        return get(index, SPECIFIED_VALUE_FIELD);
    }

    public String getDefaultValue(int index) {
        return get(index, DEFAULT_VALUE_FIELD);
    }

    /**
     * A null specified value means the attribute was not written, so the default is returned
     * instead.
     */
    public String getValue(int index) {
        String value = get(index, SPECIFIED_VALUE_FIELD);
        if (value == null) {
            value = get(index, DEFAULT_VALUE_FIELD);
        }
        return value;
    }

    public int getIndex(String uri, String localName) {
        for (int i = 0; i < length; i++) {
            // The stored URI and local name must be non-null for this scan. The first match wins,
            // so with duplicates the lowest index is returned.
            if (data[i * MAX_FIELD + URI_FIELD].equals(uri) &&
                data[i * MAX_FIELD + LOCALNAME_FIELD].equals(localName)) {
                return i;
            }
        }
        return -1;
    }

    public int getIndex(String qName) {
        for (int i = 0; i < length; i++) {
            if (data[i * MAX_FIELD + QNAME_FIELD].equals(qName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the type of the first matching record, or null if none matches.
     */
    public String getType(String uri, String localName) {
        // i steps one whole attribute at a time.
        for (int i = 0, length2 = length * MAX_FIELD; i < length2; i += MAX_FIELD) {
            if (data[i + URI_FIELD].equals(uri) &&
                data[i + LOCALNAME_FIELD].equals(localName)) {
                return data[i + TYPE_FIELD];
            }
        }
        return null;
    }

    public String getType(String qName) {
        for (int i = 0, length2 = length * MAX_FIELD; i < length2; i += MAX_FIELD) {
            if (data[i + QNAME_FIELD].equals(qName)) {
                return data[i + TYPE_FIELD];
            }
        }
        return null;
    }

    public String getValue(String uri, String localName) {
        for (int i = 0, length2 = length * MAX_FIELD; i < length2; i += MAX_FIELD) {
            if (data[i + URI_FIELD].equals(uri) &&
                data[i + LOCALNAME_FIELD].equals(localName)) {
                // Uses the same specified-then-default fallback as `getValue(int)`.
                String value = data[i + SPECIFIED_VALUE_FIELD];
                if (value == null) {
                    value = data[i + DEFAULT_VALUE_FIELD];
                }
                return value;
            }
        }
        return null;
    }

    public String getValue(String qName) {
        for (int i = 0, length2 = length * MAX_FIELD; i < length2; i += MAX_FIELD) {
            if (data[i + QNAME_FIELD].equals(qName)) {
                String value = data[i + SPECIFIED_VALUE_FIELD];
                if (value == null) {
                    value = data[i + DEFAULT_VALUE_FIELD];
                }
                return value;
            }
        }
        return null;
    }

    /**
     * Only resets the count; old strings stay in the array until later adds overwrite them.
     */
    public void clear() {
        length = 0;
    }

    public void setAttributes(Attributes atts) {
        clear();
        length = atts.getLength();
        // Replaces the array with one sized exactly for the source, so no slack is left for later
        // adds.
        data = new String[length * MAX_FIELD];
        for (int i = 0; i < length; i++) {
            data[i * MAX_FIELD + URI_FIELD]          = atts.getURI(i);
            data[i * MAX_FIELD + LOCALNAME_FIELD]    = atts.getLocalName(i);
            data[i * MAX_FIELD + QNAME_FIELD]        = atts.getQName(i);
            data[i * MAX_FIELD + TYPE_FIELD]         = atts.getType(i);
            // Another instance keeps its specified and default values apart. Any other source only
            // offers the combined value, which is stored as specified with no default.
            if (atts instanceof AttributesImpl) {
                data[i * MAX_FIELD + SPECIFIED_VALUE_FIELD] =
                    ((AttributesImpl)atts).getSpecifiedValue(i);
                data[i * MAX_FIELD + DEFAULT_VALUE_FIELD] =
                    ((AttributesImpl)atts).getDefaultValue(i);
            } else {
                data[i * MAX_FIELD + SPECIFIED_VALUE_FIELD] = atts.getValue(i);
                data[i * MAX_FIELD + DEFAULT_VALUE_FIELD] = null;
            }
        }
    }

    public void addAttribute(String uri, String localName,String qName,
                             String type, String specifiedValue) {
        // Adds the record with a null default value.
        addAttribute(uri, localName, qName, type, specifiedValue, null);
    }       

    public void addAttribute(String uri, String localName,String qName,
                             String type, String specifiedValue, String defaultValue) {
        // Room for one more record is made before writing at the old `length`.
        ensureCapacity(length + 1);
        data[length * MAX_FIELD + URI_FIELD]          = uri;
        data[length * MAX_FIELD + LOCALNAME_FIELD]    = localName;
        data[length * MAX_FIELD + QNAME_FIELD]        = qName;
        data[length * MAX_FIELD + TYPE_FIELD]         = type;
        data[length * MAX_FIELD + SPECIFIED_VALUE_FIELD] = specifiedValue;
        data[length * MAX_FIELD + DEFAULT_VALUE_FIELD] = defaultValue;
        // The count grows only after all six slots are written.
        length++;
    }

    public void setAttribute(int index, String uri, String localName,String qName,
                             String type, String specifiedValue) {
        setAttribute(index, uri, localName, qName, type, specifiedValue, null);
    }

    /**
     * Replaces a record in place; it cannot append, so `index` must already be live.
     */
    public void setAttribute(int index, String uri, String localName,String qName,
                             String type, String specifiedValue, String defaultValue) {
        if (index >= 0 && index < length) {
            data[index * MAX_FIELD + URI_FIELD]          = uri;
            data[index * MAX_FIELD + LOCALNAME_FIELD]    = localName;
            data[index * MAX_FIELD + QNAME_FIELD]        = qName;
            data[index * MAX_FIELD + TYPE_FIELD]         = type;
            data[index * MAX_FIELD + SPECIFIED_VALUE_FIELD] = specifiedValue;
            data[index * MAX_FIELD + DEFAULT_VALUE_FIELD] = defaultValue;
        } else {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    public void removeAttribute(int index) {
        if (index >= 0 && index < length) {
            // The slots are cleared first, and the shift overwrites them when a later record
            // exists. For example, removing index 0 of 3 copies 12 strings from offset 6 to 0.
            data[index * MAX_FIELD + URI_FIELD]          = null;
            data[index * MAX_FIELD + LOCALNAME_FIELD]    = null;
            data[index * MAX_FIELD + QNAME_FIELD]        = null;
            data[index * MAX_FIELD + TYPE_FIELD]         = null;
            data[index * MAX_FIELD + SPECIFIED_VALUE_FIELD] = null;
            data[index * MAX_FIELD + DEFAULT_VALUE_FIELD] = null;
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

    public void setURI(int index, String uri) {
        set(index, URI_FIELD, uri);
    }

    public void setLocalName(int index, String localName) {
        set(index, LOCALNAME_FIELD, localName);
    }

    public void setQName(int index, String qName) {
        set(index, QNAME_FIELD, qName);
    }

    public void setType(int index, String type) {
        set(index, TYPE_FIELD, type);
    }

    /**
     * Writes only the specified value, so setting null here makes `getValue` return the default
     * again.
     */
    public void setValue(int index, String value) {
        set(index, SPECIFIED_VALUE_FIELD, value);
    }   

    public void setSpecifiedValue(int index, String specifiedValue) {
        set(index, SPECIFIED_VALUE_FIELD, specifiedValue);
    }

    public void setDefaultValue(int index, String defaultValue) {
        set(index, DEFAULT_VALUE_FIELD, defaultValue);
    }

    /**
     * `n` counts records, not slots. From one record (6 slots), n = 2 doubles the array to 12 and
     * n = 3 doubles it again to 24. Only the live `length*6` slots are copied.
     */
    private void ensureCapacity(int n) {
        // an empty array cannot grow by doubling, so allocate it afresh
        if (n > 0 && (data == null || data.length == 0)) {
            data = new String[n * MAX_FIELD];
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
