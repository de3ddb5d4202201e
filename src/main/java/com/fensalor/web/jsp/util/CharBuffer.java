package com.fensalor.web.jsp.util;

/**
 * Provides a lightweight replacement for StringBuffer. Not synchronized. Doesn't
 * shrink, only grows. getValue() to access char[] directly.
 */
public final class CharBuffer {

    /**
     * The value is used for character storage.
     */
    private char value[];

    /**
     * The count is the number of characters used.
     */
    private int count;

    /**
     * Constructs a CharBuffer with an initial size of 1024 characters.
     */
    public CharBuffer() {
        this(1024);
    }

    /**
     * Constructs a CharBuffer with the specified initial size.
     */
    public CharBuffer(int length) {
        value = new char[length];
    }

    /**
     * @see java.lang.StringBuffer#length
     */
    public int length() {
        return count;
    }

    public char[] getValue() {
        return value;
    }

    /**
     * @see java.lang.StringBuffer#ensureCapacity
     */
    public void ensureCapacity(int minimumCapacity) {
        if (minimumCapacity > value.length) {
            expandCapacity(minimumCapacity);
        }
    }

    private void expandCapacity(int minimumCapacity) {
        int newCapacity = (value.length + 1) * 2;
        if (minimumCapacity > newCapacity) {
            newCapacity = minimumCapacity;
        }

        char newValue[] = new char[newCapacity];
        System.arraycopy(value, 0, newValue, 0, count);
        value = newValue;
    }

    /**
     * @see java.lang.StringBuffer#setLength
     */
    public void setLength(int newLength) {
        if (newLength > value.length) {
            expandCapacity(newLength);
        }
        if (count < newLength) {
            for (; count < newLength; count++) {
                value[count] = '\u0000';
            }
        } else {
            count = newLength;
        }
    }

    /**
     * @see java.lang.StringBuffer#charAt
     */
    public char charAt(int index) {
        return value[index];
    }

    /**
     * @see java.lang.StringBuffer#setCharAt
     */
    public void setCharAt(int index, char ch) {
        value[index] = ch;
    }

    /**
     * Returns a string representing the data in this sequence.
     */
    public String getString() {
        return new String(value, 0, count);
    }

    /**
     * Returns a string representing characters in the given range.
     */
    public String getString(int begin, int len) {
        return new String(value, begin, len);
    }

    /**
     * Returns a string representing characters in the given range.
     */
    public String getString(int start) {
        return new String(value, start, count - start);
    }

    /**
     * @see java.lang.StringBuffer#append(String)
     */
    public CharBuffer append(String str) {
        return append(str, 0, str.length());
    }

    /**
     * @see java.lang.StringBuffer#append(String)
     */
    public CharBuffer append(String str, int begin, int len) {
        int newCount = count + len;
        if (newCount > value.length) {
            expandCapacity(newCount);
        }
        str.getChars(begin, begin + len, value, count);
        count = newCount;
        return this;
    }

    /**
     * @see java.lang.StringBuffer#append(char[])
     */
    public CharBuffer append(char str[]) {
        int len = str.length;
        int newCount = count + len;
        if (newCount > value.length) {
            expandCapacity(newCount);
        }
        System.arraycopy(str, 0, value, count, len);
        count = newCount;
        return this;
    }

    /**
     * @see java.lang.StringBuffer#append(char[])
     */
    public CharBuffer append(char str[], int begin, int len) {
        int newCount = count + len;
        if (newCount > value.length) {
            expandCapacity(newCount);
        }
        System.arraycopy(str, begin, value, count, len);
        count = newCount;
        return this;
    }

    /**
     * @see java.lang.StringBuffer#append(char)
     */
    public CharBuffer append(char c) {
        int newCount = count + 1;
        if (newCount > value.length) {
            expandCapacity(newCount);
        }
        value[count++] = c;
        return this;
    }

    /**
     * @see java.lang.StringBuffer#delete
     */
    public CharBuffer delete(int begin, int end) {
        if (end > count) {
            end = count;
        }
        assert (begin >= 0 && begin <= end);
        int len = end - begin;
        if (len > 0) {
            System.arraycopy(value, end, value, begin, count - end);
            count -= len;
        }
        return this;
    }

    /**
     * @see java.lang.StringBuffer#deleteCharAt
     */
    public CharBuffer deleteCharAt(int i) {
        assert (i >= 0 && i < count);
        System.arraycopy(value, i + 1, value, i, count - i - 1);
        count--;
        return this;
    }

    public String toString() {
        return new String(value, 0, count);
    }
}
