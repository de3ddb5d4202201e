/*
 * Root of a parsed query: child 0 is the SELECT clause, child 1 the FROM clause, and any WHERE or
 * ORDER BY clauses follow. accept checks FROM first so its range variables are in scope before
 * SELECT and the later clauses resolve paths against them.
 */
package com.fensalor.ejb.ejbql;

/**
 * Holds an EJB-QL query.
 */
class ASTStart extends QueryNode {
    public ASTStart(QueryParser p, int id) {
        super(p, id);
    }

    public ASTSelectClause getSelectClause() {
        return (ASTSelectClause)getChild(0);
    }

    public ASTFromClause getFromClause() {
        return (ASTFromClause)getChild(1);
    }

    public ASTWhereClause getWhereClause() {
        for (int i = 2; i < getNumChildren(); i++) {
            QueryNode child = getChild(i);
            if (child instanceof ASTWhereClause)
                return (ASTWhereClause)child;
        }
        // Returns null when the query has no WHERE clause.
        return null;
    }

    public ASTOrderByClause getOrderByClause() {
        for (int i = 2; i < getNumChildren(); i++) {
            QueryNode child = getChild(i);
            if (child instanceof ASTOrderByClause)
                return (ASTOrderByClause)child;
        }
        return null;
    }

    public void accept() throws ParseException {
        getFromClause().accept();
        getSelectClause().accept();
        // Children from index 2 onward are accepted in tree order, after SELECT.
        for (int i = 2; i < getNumChildren(); i++) {
            getChild(i).accept();
        }
    }
}
