/*
 * Validates and renders an IN test: child 0 is the tested expression and child 1 the value list.
 * accept first accepts all children through the parent, then requires every list entry to share
 * the argument's kind, string or numeric. toSQL writes the argument, then IN or NOT IN, then the
 * list in parentheses.
 */
package com.fensalor.ejb.ejbql;

/**
 * The IN expression.
 */
class ASTInExpression extends QueryNode {

    boolean not;

    public ASTInExpression(QueryParser parser, int id) {
        super(parser, id);
    }

    public void accept() throws ParseException {
        super.accept();
        // validate types of the argument expression and the value list
        Expression arg = (Expression)getChild(0);
        ASTValueList list = (ASTValueList)getChild(1);
        // A string argument is checked first, so the numeric branch applies only to non-string
        // arguments; any other kind, such as boolean, is rejected.
        if (arg.hasStringValue()) {
            int n = list.getNumChildren();
            for (int i = 0; i < n; i++) {
                Expression child = (Expression)list.getChild(i);
                if (!child.hasStringValue())
                    throw new ParseException("Invalid string value list in IN expression");
            }
        }
        else if (arg.hasNumericValue()) {
            int n = list.getNumChildren();
            for (int i = 0; i < n; i++) {
                Expression child = (Expression)list.getChild(i);
                if (!child.hasNumericValue())
                    throw new ParseException("Invalid numeric value list in IN expression");
            }
        }
        else
            throw new ParseException("The IN expression must have a string or numeric value");
    }

    public void toSQL (StringBuffer sql) {
        getChild(0).toSQL(sql);
        sql.append(not ? " NOT IN (" : " IN (");
        getChild(1).toSQL(sql);
        sql.append(")");
    }
}
