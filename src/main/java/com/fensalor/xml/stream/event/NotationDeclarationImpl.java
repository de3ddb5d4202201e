/*
 * Holds a notation declaration: a name with an optional public and system id. It is written as
 * <!NOTATION name PUBLIC "p" "s">, with SYSTEM "s" when only the system id is set, and with no id
 * when neither is set.
 */
package com.fensalor.xml.stream.event;

import javax.xml.stream.events.NotationDeclaration;

/**
 * The implementation of <code>NotationDeclaration</code> event type.
 */
public class NotationDeclarationImpl extends XMLEventImpl implements NotationDeclaration {

    public NotationDeclarationImpl() {
        super(NOTATION_DECLARATION);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublicId() {
        return publicId;
    }

    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    private String name;
    private String publicId;
    private String systemId;
}
