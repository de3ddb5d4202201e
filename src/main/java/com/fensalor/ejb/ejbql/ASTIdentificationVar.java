/*
 * Handles a bare identification variable. accept must run first: it resolves the name in the
 * parser's current scope, rejects unknown names, and leaves identVar set for toSQL and getType.
 */
package com.fensalor.ejb.ejbql;

import com.fensalor.ejb.persistence.CMPField;

/**
 * The identification variable of an entity.
 */
class ASTIdentificationVar extends com.fensalor.ejb.ejbql.Expression {

    IdentificationVar identVar;

    public ASTIdentificationVar(QueryParser parser, int id) {
        super(parser, id);
    }

    public void accept() throws ParseException {
        // check identification variable against current scope
        identVar = parser.getScope().getIdentificationVar(getText());
        if (identVar == null)
            throw new ParseException("Undefined identification variable '"
                                     + getText() + "'");
    }

    /**
     * Writes every primary key column qualified by the variable's quantifier, separated by commas;
     * with a two-field key and quantifier q this gives q.c1, q.c2.
     */
    public void toSQL (StringBuffer sql) {
        CMPField[] keys = identVar.schema.pkey.keyFields;
        for (int i = 0; i < keys.length; i++) {
            if (i > 0)
                sql.append(", ");
            sql.append(identVar.getQuantifier());
            sql.append(".");
            sql.append(keys[i].getColumnName());
        }
    }

    public Class getType() {
        return identVar.schema.getLocalClass();
    }

    public boolean hasEntityBeanValue() {
        return true;
    }

    public IdentificationVar getIdentificationVar() {
        return identVar;
    }
}
