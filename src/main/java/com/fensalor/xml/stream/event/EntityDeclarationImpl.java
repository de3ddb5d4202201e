/*
 * Holds an entity declaration from a DTD. XMLEventImpl writes it as an external entity when a
 * public or system id is set, adding NDATA and the notation name only in that case, and otherwise
 * as an internal entity with the escaped replacement text in quotes; the base URI is not written.
 */
package com.fensalor.xml.stream.event;

import javax.xml.stream.events.EntityDeclaration;

/**
 * The implementation of <code>EntityDeclaration</code> event type.
 */
public class EntityDeclarationImpl extends XMLEventImpl implements EntityDeclaration {

    public EntityDeclarationImpl() {
        super(ENTITY_DECLARATION);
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

    /**
     * Read by the writer only when a public or system id is also set; without one, a notation name
     * is left out of the written declaration.
     */
    public String getNotationName() {
        return notationName;
    }

    public void setNotationName(String notationName) {
        this.notationName = notationName;
    }

    public String getReplacementText() {
        return replacementText;
    }

    public void setReplacementText(String replacementText) {
        this.replacementText = replacementText;
    }

    public String getBaseURI() {
        return baseURI;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    private String name;
    private String publicId;
    private String systemId;
    private String notationName;
    private String replacementText;
    private String baseURI;
}
