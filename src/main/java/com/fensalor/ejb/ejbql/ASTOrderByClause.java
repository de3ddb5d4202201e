/*
 * Renders the ORDER BY keyword followed by each item's SQL, separated by commas.
 */
package com.fensalor.ejb.ejbql;

/**
 * The order-by clause.
 */
class ASTOrderByClause extends QueryNode {

    public ASTOrderByClause (QueryParser parser, int id) {
        super(parser, id);
    }

    public void toSQL (StringBuffer sql) {
        sql.append(" ORDER BY ");
        super.toSQL(sql, ",");
    }
}
