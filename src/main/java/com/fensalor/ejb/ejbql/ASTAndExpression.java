package com.fensalor.ejb.ejbql;

/**
 * The AND expression.
 */
class ASTAndExpression extends QueryNode {

    public ASTAndExpression(QueryParser parser, int id) {
        super(parser, id);
    }

    public void toSQL(StringBuffer sql) {
        // OR binds weaker than AND, so an OR operand keeps its parentheses.
        for (int i = 0, n = getNumChildren(); i < n; i++) {
            if (i > 0)
                sql.append(" AND ");
            QueryNode child = getChild(i);
            if (child instanceof ASTOrExpression) {
                sql.append("(");
                child.toSQL(sql);
                sql.append(")");
            } else {
                child.toSQL(sql);
            }
        }
    }
}
