/*
 * Base of typed expression nodes: subclasses supply getType, and the string, numeric and boolean
 * checks classify that type through Types. The entity, dependent and collection checks return
 * false and getIdentificationVar returns null here; path expressions override them.
 */
package com.fensalor.ejb.ejbql;

/**
 * This is a superclass for EJB-QL expressions.
 */
abstract class Expression extends QueryNode {
    public Expression(QueryParser p, int id) {
        super(p, id);
    }

    public abstract Class getType();

    public boolean hasStringValue() {
        return Types.isStringType(getType());
    }

    public boolean hasNumericValue() {
        return Types.isNumericType(getType());
    }

    public boolean hasBooleanValue() {
        return Types.isBooleanType(getType());
    }

    public boolean hasEntityBeanValue() {
        return false;
    }

    public boolean hasDependentValue() {
        return false;
    }

    public boolean hasCollectionValue() {
        return false;
    }

    public IdentificationVar getIdentificationVar() {
        return null;
    }
}
