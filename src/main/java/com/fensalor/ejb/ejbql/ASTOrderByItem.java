/*
 * Represents one sort key: child 0 must be a path, which accept resolves and requires to be single
 * valued. toSQL writes the path followed by the optional direction text held in order.
 */
package com.fensalor.ejb.ejbql;

/**
 * The order-by item.
 */
class ASTOrderByItem extends QueryNode {

    String order;

    public ASTOrderByItem(QueryParser parser, int id) {
        super(parser, id);
    }

    public void accept() throws ParseException {
        ASTPathExpression pathExpr = (ASTPathExpression)getChild(0);
        pathExpr.accept();
        // check if the path is single-value
        if (!pathExpr.isSingleValuedPath())
            throw new ParseException("The ORDER BY clause can only contains single valued path expression");
    }

    public void toSQL (StringBuffer sql) {
        getChild(0).toSQL(sql);
        if (order != null)
            sql.append(" ").append(order);
    }
}
