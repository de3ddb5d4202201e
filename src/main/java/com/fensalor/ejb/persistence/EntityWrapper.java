package com.fensalor.ejb.persistence;

import com.fensalor.ejb.container.Component;

/**
 * An entity of a relationship set, known by its primary key; its component is looked up when
 * it is first needed. Two wrappers are equal when their primary keys are.
 */
public final class EntityWrapper {
    private Object primaryKey;
    private Component component;

    public EntityWrapper(Component component) {
        this.component = component;
        this.primaryKey = component.getKey();
    }

    public EntityWrapper(Object primaryKey) {
        this.primaryKey = primaryKey;
    }

    public Object getPrimaryKey() {
        return primaryKey;
    }

    public Component getComponent() {
        return component;
    }

    public void setComponent(Component component) {
        this.component = component;
    }

    public boolean equals(Object obj) {
        return obj instanceof EntityWrapper &&
            primaryKey.equals(((EntityWrapper)obj).primaryKey);
    }

    public int hashCode() {
        return primaryKey.hashCode();
    }
}
