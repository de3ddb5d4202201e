package com.fensalor.ejb.ejbql;

/**
 * Holds an EJB-QL unary arithmetic operator.
 */
class ASTUnaryOperator extends QueryNode {
    public ASTUnaryOperator(QueryParser p, int id) {
        super(p, id);
    }

    /**
     * Emits the operator token text unchanged.
     */
    public void toSQL(StringBuffer buffer) {
        buffer.append(getText());
    }
}
