/*
 * Turns a COUNT aggregate into SQL, handling values that span several columns: an entity with a
 * compound primary key, or a dependent value with more than one field. For those, toSQL writes
 * just the column list, prefixed by DISTINCT when set. fixup must then run on the whole finished
 * statement to wrap it as a counted subquery. In every other case the parent aggregate's output is
 * used and fixup leaves the SQL unchanged.
 */
package com.fensalor.ejb.ejbql;

import com.fensalor.ejb.persistence.CMPField;

/**
 * The count expression.
 */
class ASTCountExpression extends ASTAggregateExpression {

    public ASTCountExpression(QueryParser parser, int id) {
        super(parser, id);
    }

    public Class getType() {
        return Integer.class;
    }

    private boolean hasMultipleFields () {
        Expression child = (Expression)getChild(0);
        if (child.hasEntityBeanValue()) {
            // count(p) or count(DISTINCT p)
            if (child.getIdentificationVar().schema.pkey.keyFields.length > 1)
                return true;
        }
        else if (child.hasDependentValue()) {
            // count(p.dep) or count(DISTINCT p.dep)
            ASTPathExpression pathExpr = (ASTPathExpression)child;
            CMPField field = pathExpr.getLastField().getCmpField();
            if (field.depFields.length > 1)
                return true;
        }
        return false;
    }

    public void toSQL (StringBuffer sql) {
        if (hasMultipleFields()) {
            if (distinct)
                sql.append("DISTINCT ");
            getChild(0).toSQL(sql);
        }
        else
            super.toSQL(sql);
    }

    public void fixup (StringBuffer sql) {
        if (hasMultipleFields()) {
            sql.insert(0, "SELECT COUNT(*) FROM (");
            sql.append(")");
        }
    }
}
