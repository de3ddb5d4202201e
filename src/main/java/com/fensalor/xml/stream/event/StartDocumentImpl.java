/*
 * Holds the values of an XML declaration. The setters record what was declared, and encodingSet
 * and standaloneSet let XMLEventImpl write just those parts. For example, with only
 * setStandalone(false) called, it writes <?xml version="1.0" standalone="no"?>.
 */
package com.fensalor.xml.stream.event;

import javax.xml.stream.events.StartDocument;

/**
 * The implementation of <code>StartDocument</code> event type. Version
 * "1.0" and encoding "UTF-8" hold until they are set.
 */
public class StartDocumentImpl extends XMLEventImpl implements StartDocument {

    public StartDocumentImpl() {
        super(START_DOCUMENT);
    }

    /**
     * Comes from the location, not from a field: with no location, or no system id there, the
     * result is an empty string.
     */
    public String getSystemId() {
        return getLocation() == null || getLocation().getSystemId() == null
            ? "" : getLocation().getSystemId();
    }

    public String getCharacterEncodingScheme() {
        return encoding == null ? "UTF-8" : encoding;
    }

    public void setCharacterEncodingScheme(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Setting the encoding back to null makes this false again, and the UTF-8 default is then no
     * longer written.
     */
    public boolean encodingSet() {
        return encoding != null;
    }

    public boolean isStandalone() {
        return standalone;
    }

    public boolean standaloneSet() {
        return standaloneSet;
    }

    public void setStandalone(boolean standalone) {
        this.standalone = standalone;
        // standaloneSet stays true from here on, because no setter clears it.
        this.standaloneSet = true;
    }

    public String getVersion() {
        return version == null ? "1.0" : version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    private String encoding;
    private String version;
    private boolean standalone;
    private boolean standaloneSet;
}
