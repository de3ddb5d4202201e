/*
 * Holds one header name and value as strings; the int, long and date forms are turned into text
 * when set and parsed again on each typed get.
 */
package com.fensalor.web.http;

import java.util.Date;

/**
 * MIME header.
 */

public class MimeHeader {
    private String name;
    private String value;

    /**
     * Splits at the first colon and trims both parts; a line with no colon gets a null name and
     * the whole trimmed line as value.
     */
    public MimeHeader(String line) {
        int i = line.indexOf(':');
        if (i < 0) {
            name = null;
            value = line.trim();
        } else {
            name = line.substring(0, i).trim();
            value = line.substring(i + 1).trim();
        }
    }

    public MimeHeader(String name, String value) {
        this.name  = name;
        this.value = value;
    }

    public MimeHeader(String name, int value) {
        this.name = name;
        setIntValue(value);
    }

    /**
     * A long argument is taken as a date in milliseconds and stored as HTTP-date text, not as a
     * number.
     */
    public MimeHeader(String name, long value) {
        this.name = name;
        setDateValue(value);
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getIntValue() {
        return Integer.parseInt(value);
    }

    public void setIntValue(int value) {
        this.value = String.valueOf(value);
    }

    public long getLongValue() {
        return Long.parseLong(value);
    }

    public void setLongValue(long value) {
        this.value = String.valueOf(value);
    }

    public long getDateValue() {
        return HttpDate.parse(value).getTime();
    }

    public void setDateValue(long value) {
        this.value = HttpDate.format(new Date(value));
    }

    public String toString() {
        return name + ": " + value;
    }
}
