/*
 * Renders its children as SQL joined by OR, using the parent node's separator-based output.
 */
package com.fensalor.ejb.ejbql;

/**
 * The OR expression.
 */
class ASTOrExpression extends QueryNode {

    public ASTOrExpression(QueryParser parser, int id) {
        super(parser, id);
    }

    public void toSQL (StringBuffer sql) {
        super.toSQL(sql, " OR ");
    }
}
