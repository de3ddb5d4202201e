package com.fensalor.web.jsp.util;

import org.xml.sax.Locator;

/**
 * A place in a JSP source file: the file name and a line number.
 */
public class Location {

    private String file;
    private int line;

    public Location(String file, int line) {
        this.file = file;
        this.line = line;
    }

    public Location(Locator locator) {
        this(locator.getSystemId(), locator.getLineNumber());
    }

    public String getFile() {
        return file;
    }

    public int getLine() {
        return line;
    }

    public String toString() {
        return file + ":" + line;
    }
}
