/*
 * Keeps headers in insertion order in an array that doubles as it fills, with count marking the
 * live entries. Name lookups are case-insensitive linear scans that skip headers whose name is
 * null. Single-value getters return the first match, and set methods remove every header of that
 * name before appending the new one at the end. The typed getters return -1 when the header is
 * absent.
 */
package com.fensalor.web.http;

import com.fensalor.art.io.buffer.DynamicChannelBuffer;
import com.fensalor.logging.Logger;

import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * MIME headers.
 */

public class MimeHeaders {
    private MimeHeader[] headers = new MimeHeader[16];
    private int count = 0;
    private Logger logger = Logger.getLogger("web.mimeheaders");

    /**
     * Adds a header to this MIME headers.
     */
    public void add(MimeHeader hd) {
        // The array grows right after its last slot is filled, so the next add always finds a free
        // slot.
        headers[count++] = hd;
        if(count == headers.length) {
            MimeHeader hds[] = new MimeHeader[headers.length * 2];
            System.arraycopy(headers, 0, hds, 0, headers.length);
            headers = hds;
        }
    }

    /**
     * Removes the specified header from this MIME headers.
     */
    public void remove(String name) {
        // Compacts matching entries out in place, keeping the order of the rest; every match is
        // removed, and nameless headers always stay.
        int k = 0;

        for(int i = 0; i < count; i++) {
            if(headers[i].getName() == null || !headers[i].getName().equalsIgnoreCase(name)) {
                if(k != i)
                    headers[k] = headers[i];
                k++;
            }
        }

        count = k;
    }

    /**
     * Returns a header of this MIME headers.
     */
    public MimeHeader get(String name) {
        for(int i = 0; i < count; i++) {
            if(headers[i].getName() != null && headers[i].getName().equalsIgnoreCase(name))
                return headers[i];
        }

        return null;
    }

    /**
     * Returns all header of this MIME headers.
     */
    public Collection<MimeHeader> getAll() {
        // A copy, so later adds and removes here do not change the returned list, which has a
        // fixed size.
        return Arrays.asList(Arrays.copyOf(headers, count));
    }

    public String getHeader(String name) {
        MimeHeader h = get(name);
        if(h != null)
            return h.getValue();

        return null;
    }

    /**
     * Scans lazily over the live array and reads count at each step, so changes made while
     * enumerating are seen. nextValue holds a found value so repeated hasMoreElements calls do not
     * skip entries.
     */
    public Enumeration<String> getHeaders(final String name) {
        return new Enumeration<String>() {
            int index = 0;
            String nextValue = null;

            private boolean hasNext() {
                if(nextValue != null) {
                    return true;
                }

                for( ; index<count; ) {
                    // index moves past each checked entry, so index-1 is the one just tested.
                    if(headers[index++].getName() != null && headers[index-1].getName().equalsIgnoreCase(name)) {
                        nextValue = headers[index-1].getValue();
                        return true;
                    }
                }

                return false;
            }

            public boolean hasMoreElements() {
                return hasNext();
            }

            public String nextElement() {
                if(hasNext()) {
                    String s = nextValue;
                    nextValue = null;
                    return s;
                } else {
                    throw new NoSuchElementException();
                }
            }
        };
    }

    /**
     * Yields the name of every entry in order, duplicates and null names included.
     */
    public Enumeration<String> getHeaderNames() {
        return new Enumeration<String>() {
            int index = 0;

            public boolean hasMoreElements() {
                return index < count;
            }

            public String nextElement() {
                if (index < count) {
                    return headers[index++].getName();
                } else {
                    throw new NoSuchElementException();
                }
            }
        };
    }

    /**
     * A present but non-numeric value throws NumberFormatException from the parse instead of
     * giving -1.
     */
    public int getIntHeader(String name) {
        MimeHeader h = get(name);
        if(h != null)
            return h.getIntValue();

        return -1;
    }

    public long getLongHeader(String name) {
        MimeHeader h = get(name);
        if(h != null)
            return h.getLongValue();

        return -1;
    }

    /**
     * Unlike the numeric getters, any failure while parsing the date is logged at debug level and
     * turns into -1.
     */
    public long getDateHeader(String name) {
        MimeHeader h = get(name);
        if(h != null) {
            try {
                return h.getDateValue();
            } catch(Throwable th) {
                logger.debug("Date Parse Failed", th);
                return -1;
            }
        }

        return -1;
    }

    public boolean containsHeader(String name) {
        return (get(name) != null);
    }

    /**
     * Moves the header to the end, since the old ones are removed and the new one appended.
     */
    public void setHeader(String name, String value) {
        remove(name);
        add(new MimeHeader(name, value));
    }

    public void addHeader(String name, String value) {
        add(new MimeHeader(name, value));
    }

    public void setIntHeader(String name, int value) {
        remove(name);
        add(new MimeHeader(name, value));
    }

    public void addIntHeader(String name, int value) {
        add(new MimeHeader(name, value));
    }

    /**
     * The long overload of the MimeHeader constructor stores the value as date text.
     */
    public void setDateHeader(String name, long date) {
        remove(name);
        add(new MimeHeader(name, date));
    }

    public void addDateHeader(String name, long date) {
        add(new MimeHeader(name, date));
    }

    /**
     * Only count is reset; the array keeps its size.
     */
    public void clear() {
        count = 0;
    }

    /**
     * Writes each header as "name: value" plus CRLF; a null name is appended as the text "null".
     */
    public void toString(StringBuffer buf) {
        for(int i = 0; i < count; i++) {
            MimeHeader header = headers[i];
            buf.append(header.getName());
            buf.append(": ");
            buf.append(header.getValue());
            buf.append("\r\n");
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        toString(buf);
        return buf.toString();
    }

    public void toString(DynamicChannelBuffer buf) {
        for(int i = 0; i < count; i++) {
            MimeHeader header = headers[i];
            // String.getBytes uses the platform's default charset.
            buf.writeBytes(header.getName().getBytes());
            buf.writeBytes(": ".getBytes());
            buf.writeBytes(header.getValue().getBytes());
            buf.writeBytes("\r\n".getBytes());
        }
    }
}
