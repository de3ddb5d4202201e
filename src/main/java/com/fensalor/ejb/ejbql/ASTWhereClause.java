package com.fensalor.ejb.ejbql;

/**
 * Holds an EJB-QL where clause.
 */
class ASTWhereClause extends QueryNode {
    /**
     * Uses the QueryNode defaults, which accept and render each child in order.
     */
    public ASTWhereClause(QueryParser p, int id) {
        super(p, id);
    }
}
