/*
 * Stores a position that is fixed at construction and reports it through the StAX Location
 * interface.
 */
package com.fensalor.xml.stream;

import javax.xml.stream.Location;

/**
 * A fixed position in a document. The character offset is not known (-1).
 */
public class LocationImpl implements Location {
    private String publicId;
    private String systemId;
    private int lineNumber;
    private int columnNumber;

    public LocationImpl(String publicId, String systemId, int lineNumber, int columnNumber) {
	this.publicId = publicId;
	this.systemId = systemId;
	this.lineNumber = lineNumber;
	this.columnNumber = columnNumber;
    }

    public int getLineNumber() {
	return lineNumber;
    }

    public int getColumnNumber() {
	return columnNumber;
    }

    public int getCharacterOffset() {
	return -1;
    }

    public String getPublicId() {
	return publicId;
    }

    public String getSystemId() {
	return systemId;
    }

    /**
     * Joins the system id, line and column with colons, e.g. "a.xml:3:7", or gives only "3:7" when
     * there is no system id.
     */
    public String toString() {
	return (systemId != null ? systemId + ":" : "") + lineNumber + ":" + columnNumber;
    }
}
