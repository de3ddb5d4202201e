package com.fensalor.ejb.ejbql;

/**
 * Holds an EJB-QL string literal.
 */
class ASTStringLiteral extends ASTLiteral {
    /**
     * All behaviour comes from ASTLiteral; only the node type differs.
     */
    public ASTStringLiteral(QueryParser p, int id) {
        super(p, id);
    }
}
