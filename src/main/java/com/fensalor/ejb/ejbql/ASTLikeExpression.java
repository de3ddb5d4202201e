/*
 * Validates and renders a LIKE test whose child 0 is the string being matched and child 1 the
 * pattern. Both must have string values after the parent has accepted the children.
 */
package com.fensalor.ejb.ejbql;

/**
 * The LIKE expression.
 */
class ASTLikeExpression extends QueryNode {

    boolean not;
    char escape;

    public ASTLikeExpression(QueryParser parser, int id) {
        super(parser, id);
    }

    public void accept() throws ParseException {
        super.accept();
        // check types of the string argument and pattern
        if (((Expression)getChild(0)).hasStringValue() &&
            ((Expression)getChild(1)).hasStringValue())
            return;
        throw new ParseException("Illegal LIKE expression");
    }

    public void toSQL (StringBuffer sql) {
        getChild(0).toSQL(sql);
        sql.append(not ? " NOT LIKE " : " LIKE ");
        getChild(1).toSQL(sql);
        // A zero escape char means no ESCAPE clause is written; a quote used as the escape is
        // doubled to keep the SQL literal well formed.
        if (escape != 0) {
            sql.append(" ESCAPE '");
            if (escape == '\'')
                sql.append("''");
            else
                sql.append(escape);
            sql.append("'");
        }
    }
}
