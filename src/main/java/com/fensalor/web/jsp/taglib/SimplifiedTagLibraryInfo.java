package com.fensalor.web.jsp.taglib;

/**
 * What a web module needs of a TLD found at start: its uri and its listener classes.
 */
public class SimplifiedTagLibraryInfo {

    private String uri;
    private String[] listeners;

    public SimplifiedTagLibraryInfo(String uri, String[] listeners) {
        this.uri = uri;
        this.listeners = listeners;
    }

    public String getURI() {
        return uri;
    }

    public String[] getListeners() {
        return listeners;
    }
}
