package com.fensalor.ejb.ejbql;

/**
 * The range variable declaration list in the FROM clause
 */
class ASTFromClause extends QueryNode {

    /**
     * Adds nothing beyond QueryNode; its children are the range variable declarations.
     */
    public ASTFromClause(QueryParser parser, int id) {
        super(parser, id);
    }
}
