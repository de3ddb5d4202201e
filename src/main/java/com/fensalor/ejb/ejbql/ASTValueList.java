package com.fensalor.ejb.ejbql;

/**
 * Holds an EJB-QL value list.
 */
public class ASTValueList extends QueryNode {
    public ASTValueList(QueryParser p, int id) {
        super(p, id);
    }

    /**
     * Children are joined with commas and no trailing delimiter, e.g. "1,2,3".
     */
    public void toSQL(StringBuffer buffer) {
        toSQL(buffer, ",");
    }
}
