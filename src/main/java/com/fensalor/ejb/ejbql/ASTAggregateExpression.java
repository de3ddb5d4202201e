/*
 * Checks and renders the AVG, MAX, MIN and SUM functions. accept validates the single child
 * argument, toSQL writes it back as a SQL function call with an optional DISTINCT, and getType
 * reports the result type from the function and its argument.
 */
package com.fensalor.ejb.ejbql;

/**
 * The aggregate functions AVG, MAX, MIN and SUM of a SELECT clause; COUNT is
 * ASTCountExpression.
 */
class ASTAggregateExpression extends Expression {
    boolean distinct;

    public ASTAggregateExpression(QueryParser parser, int id) {
        super(parser, id);
    }

    String getFunctionName() {
        // The node's text is the function keyword, upper-cased so that "avg" and "AVG" compare
        // alike.
        return getText().toUpperCase();
    }

    public void accept() throws ParseException {
        Expression child = (Expression)getChild(0);
        child.accept();
        if (child.hasCollectionValue())
            throw new ParseException
                ("The argument of " + getFunctionName() +
                 " cannot be a collection valued expression");
        String name = getFunctionName();
        // AVG and SUM need numbers; MAX and MIN only have to pass the collection check above.
        if ((name.equals("AVG") || name.equals("SUM")) && !child.hasNumericValue())
            throw new ParseException
                ("The argument of " + name + " must be numeric");
    }

    public void toSQL(StringBuffer sql) {
        sql.append(getFunctionName());
        sql.append("(");
        if (distinct)
            sql.append("DISTINCT ");
        getChild(0).toSQL(sql);
        sql.append(")");
    }

    public Class getType() {
        // AVG is a Double whatever its argument; the other functions report the argument's own
        // type.
        if (getFunctionName().equals("AVG"))
            return Double.class;
        return ((Expression)getChild(0)).getType();
    }
}
