/*
 * Registers a range variable in the parser's scope, under the schema named by child 0.
 */
package com.fensalor.ejb.ejbql;

import com.fensalor.ejb.persistence.AbstractSchema;

/**
 * Holds an EJB-QL range variable declaration.
 */
class ASTRangeVariableDecl extends QueryNode {
    /**
     * Name the variable is registered under; it is not assigned in this class.
     */
    String identifier;

    public ASTRangeVariableDecl(QueryParser p, int id) {
        super(p, id);
    }

    public void accept() throws ParseException {
        String abstractSchemaName = getChild(0).getText();
        AbstractSchema schema = parser.getAbstractSchema(abstractSchemaName);
        parser.getScope().addRangeVariable(schema, identifier);
    }
}
