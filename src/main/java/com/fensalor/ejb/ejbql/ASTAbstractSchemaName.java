package com.fensalor.ejb.ejbql;

/**
 * The abstract schema name of a range variable declaration.
 */
class ASTAbstractSchemaName extends QueryNode {
    public ASTAbstractSchemaName(QueryParser p, int id) {
        super(p, id);
    }
}
