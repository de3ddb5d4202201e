/*
 * Type-checks and renders the six comparison operators. accept decides from the value kinds of the
 * two operands whether they may be compared, and binds an input parameter that faces an entity
 * bean or dependent value to that schema or field. toSQL then writes either a plain binary
 * comparison or a column-by-column match built by columns.
 */
package com.fensalor.ejb.ejbql;

import com.fensalor.ejb.persistence.CMPField;

import java.util.ArrayList;
import java.util.List;

/**
 * A comparison: = &lt;&gt; &lt; &lt;= &gt; or &gt;=. The node's text is its operator.
 * Entity beans compare by their primary key columns and dependent values by their fields,
 * both only with = and &lt;&gt;.
 */
class ASTComparisonExpression extends QueryNode {

    public ASTComparisonExpression(QueryParser parser, int id) {
        super(parser, id);
    }

    private boolean isEquality() {
        return getText().equals("=") || getText().equals("<>");
    }

    public void accept() throws ParseException {
        Expression left = (Expression)getChild(0);
        Expression right = (Expression)getChild(1);
        boolean leftParam = left instanceof ASTInputParam;
        boolean rightParam = right instanceof ASTInputParam;
        // Taken only when exactly one side is a parameter; two parameters or none go through the
        // general checks below.
        if (leftParam != rightParam) {
            // The other side decides how the parameter binds. A path or variable adds no
            // parameter of its own, so accepting it first keeps the parameters in SQL order.
            Expression other = leftParam ? right : left;
            ASTInputParam param = (ASTInputParam)(leftParam ? left : right);
            // Other operand shapes facing a parameter, such as arithmetic or function calls, skip
            // this branch and are accepted in the general order below.
            if (other instanceof ASTPathExpression || other instanceof ASTIdentificationVar) {
                other.accept();
                if (other.hasCollectionValue())
                    throw new ParseException("Illegal comparison of a collection valued expression");
                // An entity or dependent value limits the operator to = or <> before the parameter
                // is bound to its schema or field.
                if (other.hasEntityBeanValue()) {
                    checkEquality();
                    param.accept(other.getIdentificationVar().getSchema());
                    return;
                }
                if (other.hasDependentValue()) {
                    checkEquality();
                    param.accept(((ASTPathExpression)other).getLastField().getCmpField());
                    return;
                }
                param.accept();
                return;
            }
        }
        // Left before right, the same order in which toSQL writes the operands.
        left.accept();
        right.accept();
        if (left.hasCollectionValue() || right.hasCollectionValue())
            throw new ParseException("Illegal comparison of a collection valued expression");
        if (left.hasEntityBeanValue() || right.hasEntityBeanValue()) {
            checkEquality();
            // Both sides must be entities of the very same schema object; an entity against a
            // number, or beans of two different schemas, fails.
            if (!left.hasEntityBeanValue() || !right.hasEntityBeanValue() ||
                left.getIdentificationVar().getSchema() != right.getIdentificationVar().getSchema())
                throw new ParseException("Illegal comparison of entity beans of different types");
            return;
        }
        if (left.hasDependentValue() || right.hasDependentValue()) {
            checkEquality();
            // Dependent values need matching Java types as well as = or <>.
            if (!left.hasDependentValue() || !right.hasDependentValue() ||
                left.getType() != right.getType())
                throw new ParseException("Illegal comparison of dependent values of different types");
            return;
        }
        // A parameter facing a non-path operand, or two parameters, passes without a type check.
        if (leftParam || rightParam)
            return;
        if ((left.hasNumericValue() && right.hasNumericValue()) ||
            (left.hasStringValue() && right.hasStringValue()))
            return;
        // Booleans compare only with = or <>, so "o.flag < TRUE" fails.
        if (left.hasBooleanValue() && right.hasBooleanValue()) {
            checkEquality();
            return;
        }
        // Any other pair passes only when both sides report the same Java type.
        if (left.getType() != right.getType())
            throw new ParseException
                ("Illegal comparison of " + left.getType().getName() +
                 " and " + right.getType().getName());
    }

    private void checkEquality() throws ParseException {
        if (!isEquality())
            throw new ParseException
                ("Operator '" + getText() + "' cannot compare entity beans or dependent values");
    }

    /**
     * The columns of an operand, or a placeholder per column for a parameter; null for an
     * operand of one plain value.
     */
    private List<String> columns(Expression e, Expression other) {
        // A parameter takes its column count from the operand it faces.
        Expression shape = e instanceof ASTInputParam ? other : e;
        CMPField[] fields;
        if (shape.hasEntityBeanValue())
            fields = shape.getIdentificationVar().getSchema().pkey.keyFields;
        else if (shape.hasDependentValue())
            fields = ((ASTPathExpression)shape).getLastField().getCmpField().depFields;
        else
            return null;
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < fields.length; i++) {
            // For an entity with a two-field key compared to a parameter, the entity side yields
            // alias-qualified key columns such as t1.K1 and t1.K2, and the parameter side yields
            // two "?" placeholders.
            if (e instanceof ASTInputParam)
                list.add("?");
            else
                list.add(e.getIdentificationVar().getQuantifier() + "." + fields[i].getColumnName());
        }
        return list;
    }

    public void toSQL(StringBuffer sql) {
        Expression left = (Expression)getChild(0);
        Expression right = (Expression)getChild(1);
        List<String> l = columns(left, right);
        List<String> r = columns(right, left);
        // If either side is a plain value, both are written as they stand, such as "t1.AGE >= ?".
        if (l == null || r == null) {
            left.toSQL(sql);
            sql.append(" ").append(getText()).append(" ");
            right.toSQL(sql);
            return;
        }
        // Column by column: (a.k1 = b.k1 AND a.k2 = b.k2), negated as a whole for <>.
        if (getText().equals("<>"))
            sql.append("NOT ");
        sql.append("(");
        for (int i = 0; i < l.size(); i++) {
            if (i > 0)
                sql.append(" AND ");
            // Pairs the i-th column of each side; for the two-field key above and <> this gives
            // "NOT (t1.K1 = ? AND t1.K2 = ?)".
            sql.append(l.get(i)).append(" = ").append(r.get(i));
        }
        sql.append(")");
    }
}
