/*
 * Appends characters to an array that grows on demand, with `count` marking the used part.
 * `toString` builds a String once and caches it in `strvalue` until the next append or clear.
 */
package com.fensalor.xml.parser;

/**
 * A simple dynamic string buffer.
 */

public class SBuf {
    char[] value;
    int count;
    /**
     * Holds the cached `toString` result; null means it must be rebuilt.
     */
    String strvalue;

    SBuf() { this(32); }

    SBuf(int capacity) { value = new char[capacity]; }

    public int length() { return count; }

    private void expandCapacity(int minimumCapacity) {
        // Grows to at least double: capacity 32 becomes 66, unless the append needs more, in which
        // case exactly that size is used. An overflow to a negative size is capped at
        // `Integer.MAX_VALUE`.
        int newCapacity = (value.length + 1) * 2;
        if (newCapacity < 0) {
            newCapacity = Integer.MAX_VALUE;
        } else if (minimumCapacity > newCapacity) {
            newCapacity = minimumCapacity;
        }
        char newValue[] = new char[newCapacity];
        System.arraycopy(value, 0, newValue, 0, count);
        value = newValue;
    }

    public SBuf append(String s) {
        int len = s.length();
        if (len == 0) return this;
        int newCount = count + len;
        if (newCount > value.length) {
            expandCapacity(newCount);
        }
        s.getChars(0, len, value, count);
        count = newCount;
        strvalue = null;
        return this;
    }

    public SBuf append(String str, int start, int end) {
        // Checked only when assertions are enabled.
        assert start >= 0 && start <= end && end <= str.length();
        int len = end - start;
        if (len == 0) return this;
        int newCount = count + len;
        if (newCount > value.length) {
            expandCapacity(newCount);
        }
        str.getChars(start, end, value, count);
        count = newCount;
        strvalue = null;
        return this;
    }

    /**
     * Has no zero-length shortcut, so even an empty append drops the cached string.
     */
    public SBuf append(char[] s, int offset, int len) {
        int newCount = count + len;
        if (newCount > value.length) {
            expandCapacity(newCount);
        }
        System.arraycopy(s, offset, value, count, len);
        count = newCount;
        strvalue = null;
        return this;
    }

    public SBuf append(char c) {
        int newCount = count + 1;
        if (newCount > value.length) {
            expandCapacity(newCount);
        }
        value[count++] = c;
        strvalue = null;
        return this;
    }

    public char charAt(int index) {
        assert index >= 0 && index < count;
        return value[index];
    }

    public void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        assert srcBegin >= 0 && srcEnd >= 0 && srcEnd <= count && srcEnd >= srcBegin;
        System.arraycopy(value, srcBegin, dst, dstBegin, srcEnd - srcBegin);
    }
    
    public String toString() {
        if (strvalue == null) {
            strvalue = new String(value, 0, count);
        }
        return strvalue;
    }
    
    public void clear() {
        count = 0;
        // Setting the cache to the empty string lets `toString` return it without building a new
        // String. The characters stay in the array and are overwritten by later appends.
        strvalue = ""; // Empty string
    }
}
