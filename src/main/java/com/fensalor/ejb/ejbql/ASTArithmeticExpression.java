package com.fensalor.ejb.ejbql;

/**
 * A binary arithmetic expression: + - * or /. The node's text is its operator.
 */
class ASTArithmeticExpression extends Expression {

    public ASTArithmeticExpression(QueryParser parser, int id) {
        super(parser, id);
    }

    public void accept() throws ParseException {
        super.accept();
        if (!((Expression)getChild(0)).hasNumericValue() ||
            !((Expression)getChild(1)).hasNumericValue())
            throw new ParseException
                ("Arithmetic operator '" + getText() + "' needs numeric operands");
    }

    /**
     * The wider of the operand types: Double over Float over Long over Integer.
     */
    public Class getType() {
        Class left = ((Expression)getChild(0)).getType();
        Class right = ((Expression)getChild(1)).getType();
        Class[] order = { Double.TYPE, Double.class, Float.TYPE, Float.class,
                          Long.TYPE, Long.class };
        for (int i = 0; i < order.length; i++) {
            if (left == order[i] || right == order[i])
                return i < 2 ? Double.class : (i < 4 ? Float.class : Long.class);
        }
        return Integer.class;
    }

    public void toSQL(StringBuffer sql) {
        // Parenthesised, so that the tree's grouping holds whatever surrounds it.
        sql.append("(");
        getChild(0).toSQL(sql);
        sql.append(" ").append(getText()).append(" ");
        getChild(1).toSQL(sql);
        sql.append(")");
    }
}
