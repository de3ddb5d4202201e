/*
 * Holds a reference to an entity by name, together with an optional declaration object. Only the
 * name is written, as &name;, and the declaration may stay null.
 */
package com.fensalor.xml.stream.event;

import javax.xml.stream.events.EntityDeclaration;
import javax.xml.stream.events.EntityReference;

/**
 * The implementation of <code>EntityReference</code> event type.
 */
public class EntityReferenceImpl extends XMLEventImpl implements EntityReference {

    public EntityReferenceImpl() {
        super(ENTITY_REFERENCE);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EntityDeclaration getDeclaration() {
        return declaration;
    }

    public void setDeclaration(EntityDeclaration declaration) {
        this.declaration = declaration;
    }

    private String name;
    private EntityDeclaration declaration;
}
