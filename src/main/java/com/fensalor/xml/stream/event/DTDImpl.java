/*
 * Holds a document type declaration as its full text, an untyped processed form, and lists of the
 * notation and entity declarations in it. XMLEventImpl writes only the stored text, so the lists
 * and the processed form never reach the output.
 */
package com.fensalor.xml.stream.event;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.events.DTD;
import javax.xml.stream.events.EntityDeclaration;
import javax.xml.stream.events.NotationDeclaration;

/**
 * The implementation of <code>DTD</code> event type. The processed DTD is
 * the parser's Doctype, when the project's reader made the event.
 */
public class DTDImpl extends XMLEventImpl implements DTD {

    public DTDImpl() {
        super(DTD);
    }

    public String getDocumentTypeDeclaration() {
        return documentTypeDeclaration;
    }

    public void setDocumentTypeDeclaration(String documentTypeDeclaration) {
        this.documentTypeDeclaration = documentTypeDeclaration;
    }

    public Object getProcessedDTD() {
        return processedDTD;
    }

    public void setProcessedDTD(Object processedDTD) {
        this.processedDTD = processedDTD;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's additions show in later calls;
     * after setNotations(null) it returns null.
     */
    public List getNotations() {
        return notations;
    }

    public void setNotations(List<NotationDeclaration> notations) {
        this.notations = notations;
    }

    public List getEntities() {
        return entities;
    }

    public void setEntities(List<EntityDeclaration> entities) {
        this.entities = entities;
    }

    private String documentTypeDeclaration;
    private Object processedDTD;
    /**
     * Both lists start empty, so the getters return an empty list until a setter replaces it.
     */
    private List<NotationDeclaration> notations = new ArrayList<NotationDeclaration>();
    private List<EntityDeclaration> entities = new ArrayList<EntityDeclaration>();
}
