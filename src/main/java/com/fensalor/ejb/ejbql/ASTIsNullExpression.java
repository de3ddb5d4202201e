/*
 * Checks and renders an IS NULL or IS NOT NULL test on a path or an input parameter. accept
 * resolves a path in the parser's current scope and rejects it if it is collection valued; it
 * accepts an input parameter as is and rejects any other child. toSQL then picks the SQL form by
 * the kind of path. A single-valued relationship tests its foreign key columns, a dependent value
 * tests its dependent columns, and a plain field tests its single column.
 */
package com.fensalor.ejb.ejbql;

import com.fensalor.ejb.persistence.CMPField;

/**
 * The IS NULL expression
 */
class ASTIsNullExpression extends QueryNode {

    boolean not;

    public ASTIsNullExpression(QueryParser parser, int id) {
        super(parser, id);
    }

    public void accept() throws ParseException {
        QueryNode child = getChild(0);
        if (child instanceof ASTPathExpression) {
            ASTPathExpression pathExpr = (ASTPathExpression)child;
            pathExpr.accept(parser.getScope(), false);
            // do not allow collection-value expression
            if (pathExpr.isCollectionValuedPath())
                throw new ParseException("Illegal null comparison expression");
        }
        else if (child instanceof ASTInputParam) {
            child.accept();
        }
        else // invalid expression
            throw new ParseException("Illegal null comparison expression");
    }

    public void toSQL (StringBuffer sql) {
        QueryNode child = getChild(0);
        if (child instanceof ASTPathExpression) {
            ASTPathExpression pathExpr = (ASTPathExpression)child;
            if (pathExpr.isSingleValuedNavigation()) {
                // single-value navigation: p.next IS NULL
                generateEntityNullComparison(pathExpr, sql);
            }
            else if (pathExpr.hasDependentValue()) {
                // p.addr IS NULL or p.addr IS NOT NULL
                generateValueNullComparison(pathExpr, sql);
            }
            else {
                // p.name IS NULL or p.name IS NOT NULL
                generateFieldNullComparison(pathExpr, sql);
            }
        }
        else if (child instanceof ASTInputParam) {
            // A parameter check wraps the placeholder in parentheses, for example (?) IS NULL; the
            // parameter itself was registered when the child was accepted.
            sql.append("(");
            child.toSQL(sql);
            sql.append(not ? ") IS NOT NULL" : ") IS NULL");
        }
    }

    /**
     * A relationship counts as null when any of its foreign key columns is null, so the tests are
     * joined with OR; with key columns a and b and not set this gives NOT (q.a IS NULL OR q.b IS
     * NULL).
     */
    private void generateEntityNullComparison (ASTPathExpression pathExpr,
                                               StringBuffer sql) {
        IdentificationVar identVar = pathExpr.getIdentificationVar();
        CMPField[] keys = pathExpr.getLastField().getCmrField().fkey.cmpFields;
        // IS NULL: (cmp IS NULL OR ...)
        // IS NOT NULL: NOT (cmp IS NULL OR ...)
        if (not)
            sql.append("NOT ");
        sql.append("(");
        for (int i = 0; i < keys.length; i++) {
            if (i > 0)
                sql.append(" OR ");
            sql.append(identVar.getQuantifier());
            sql.append(".");
            sql.append(keys[i].getColumnName());
            sql.append(" IS NULL");
        }
        sql.append(")");
    }

    /**
     * A dependent value counts as null only when all its columns are null, so the tests are joined
     * with AND; with columns s and c this gives (q.s IS NULL AND q.c IS NULL), with NOT in front
     * for IS NOT NULL.
     */
    private void generateValueNullComparison (ASTPathExpression pathExpr,
                                              StringBuffer sql) {
        IdentificationVar identVar = pathExpr.getIdentificationVar();
        CMPField[] deps = pathExpr.getLastField().getCmpField().depFields;
        // IS NULL: (cmp IS NULL AND ...)
        // IS NOT NULL: NOT (cmp IS NULL AND ...)
        if (not)
            sql.append("NOT ");
        sql.append("(");
        for (int i = 0; i < deps.length; i++) {
            if (i > 0)
                sql.append(" AND ");
            sql.append(identVar.getQuantifier());
            sql.append(".");
            sql.append(deps[i].getColumnName());
            sql.append(" IS NULL");
        }
        sql.append(")");
    }

    /**
     * A plain field maps to one column, so negation goes into the operator instead of wrapping the
     * test.
     */
    private void generateFieldNullComparison (ASTPathExpression pathExpr,
                                              StringBuffer sql) {
        IdentificationVar identVar = pathExpr.getIdentificationVar();
        CMPField field = pathExpr.getLastField().getCmpField();
        sql.append(identVar.getQuantifier());
        sql.append(".");
        sql.append(field.getColumnName());
        sql.append(not ? " IS NOT NULL" : " IS NULL");
    }
}
