package com.fensalor.xml.stream.event;

import javax.xml.stream.events.EndDocument;

/**
 * The implementation of <code>EndDocument</code> event type.
 */
public class EndDocumentImpl extends XMLEventImpl implements EndDocument {

    public EndDocumentImpl() {
        super(END_DOCUMENT);
    }
}
