/*
 * Checks and renders the BETWEEN test, whose three children are the tested value, the low bound
 * and the high bound, in that order.
 */
package com.fensalor.ejb.ejbql;

/**
 * The BETWEEN expression: value [NOT] BETWEEN low AND high.
 */
class ASTBetweenExpression extends QueryNode {
    boolean not;

    public ASTBetweenExpression(QueryParser parser, int id) {
        super(parser, id);
    }

    /**
     * The three operands must all be numeric, or all strings.
     */
    public void accept() throws ParseException {
        super.accept();
        Expression value = (Expression)getChild(0);
        Expression low = (Expression)getChild(1);
        Expression high = (Expression)getChild(2);
        // Only these two uniform cases return; a number between string bounds, or any other mix,
        // reaches the exception.
        if (value.hasNumericValue() && low.hasNumericValue() && high.hasNumericValue())
            return;
        if (value.hasStringValue() && low.hasStringValue() && high.hasStringValue())
            return;
        throw new ParseException("Illegal BETWEEN expression");
    }

    public void toSQL(StringBuffer sql) {
        getChild(0).toSQL(sql);
        // With not set, children x, 1 and 5 give "x NOT BETWEEN 1 AND 5".
        sql.append(not ? " NOT BETWEEN " : " BETWEEN ");
        getChild(1).toSQL(sql);
        sql.append(" AND ");
        getChild(2).toSQL(sql);
    }
}
