/*
 * Renders a logical negation and puts parentheses around AND or OR children so that NOT covers the
 * whole compound, giving NOT (a OR b) rather than NOT a OR b.
 */
package com.fensalor.ejb.ejbql;

/**
 * The NOT expression.
 */
public class ASTNotExpression extends QueryNode {

    public ASTNotExpression(QueryParser parser, int id) {
        super(parser, id);
    }

    public void toSQL(StringBuffer sql) {
        QueryNode child = getChild(0);
        sql.append("NOT ");
        if (child instanceof ASTAndExpression ||
            child instanceof ASTOrExpression) {
            sql.append("(");
            child.toSQL(sql);
            sql.append(")");
        }
        else
            child.toSQL(sql);
    }
}
