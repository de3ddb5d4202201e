/*
 * A unary arithmetic expression: child 1 is the operand, its value must be numeric, and the
 * expression takes the operand's type.
 */
package com.fensalor.ejb.ejbql;

/**
 * Holds an EJB-QL unary arithmetic expression.
 */
class ASTUnaryExpression extends Expression {
    public ASTUnaryExpression(QueryParser p, int id) {
        super(p, id);
    }

    public Expression getPrimaryExpression() {
        return (Expression)getChild(1);
    }

    public void accept() throws ParseException {
        // Accepts all children first, so the operand's type is known before the numeric check.
        super.accept();
        if (!getPrimaryExpression().hasNumericValue()) {
            throw new ParseException
                ("Unary expression must have numeric value");
        }
    }

    public Class getType() {
        return getPrimaryExpression().getType();
    }
}
