/*
 * Checks the SELECT expression against the query method and records the result type, plus the
 * selected schema or dependent field, on the parser's Query. Finder methods (names starting
 * "find") must select the declaring bean's abstract schema. Other methods must return Collection,
 * Set, the schema's local or remote class, or a compatible scalar type. toSQL writes SELECT, an
 * optional DISTINCT and the expression's SQL.
 */
package com.fensalor.ejb.ejbql;

import java.util.Collection;
import java.util.Set;

/**
 * Holds an EJB-QL select clause.
 */
class ASTSelectClause extends QueryNode {
    /**
     * Set only in accept, when the query method returns Set.
     */
    boolean distinct;

    public ASTSelectClause(QueryParser p, int id) {
        super(p, id);
    }

    public void accept() throws ParseException {
        Query query = parser.getQuery();
        Expression expr = (Expression)getChild(0);
        expr.accept();
        // Collection-valued paths are rejected because a result column cannot hold a collection.
        if (expr.hasCollectionValue()) {
            throw new ParseException
                ("The SELECT clause cannot return a collection valued " +
                 "expression");
        }

        query.resultType = expr.getType();
        if (expr.hasEntityBeanValue())
            query.schema = expr.getIdentificationVar().getSchema();
        else if (expr.hasDependentValue())
            query.dependentField = ((ASTPathExpression)expr).getLastField().getCmpField();

        boolean ok = false;
        if (query.queryMethodName.startsWith("find")) {
            // Schemas are compared by reference.
            ok = query.schema == parser.getDeclaringEJB().getAbstractSchema();
            if (!ok) {
                throw new ParseException
                    ("The finder query must have a return type matching " +
                     "the declaring entity bean's abstract schema.");
            }
        } else {
            Class parameterReturnType = query.queryReturnType;
            // Collection and Set return types are accepted without checking element types.
            if (parameterReturnType == Collection.class ||
                parameterReturnType == Set.class) {
                ok = true;
            } else {
                if (query.schema != null) {
                    ok = (parameterReturnType == query.schema.localClass) ||
                         (parameterReturnType == query.schema.remoteClass);
                } else {
                    // Scalar types match by category, so any two types that Types classes as
                    // numeric match; when they do, resultType becomes the method's declared type.
                    if (Types.isStringType(parameterReturnType))
                        ok = Types.isStringType(query.resultType);
                    else if (Types.isNumericType(parameterReturnType))
                        ok = Types.isNumericType(query.resultType);
                    else if (Types.isBooleanType(parameterReturnType))
                        ok = Types.isBooleanType(query.resultType);
                    else
                        ok = parameterReturnType == query.resultType;
                    
                    // Use the select method's return type as the result type.
                    if (ok)
                        query.resultType = parameterReturnType;
                }
            }
            if (!ok) {
                throw new ParseException
                    ("The selector query must have a return type matching " +
                     "the select method return type");
            }
        }
        
        if (query.queryReturnType == Set.class)
            distinct = true;
    }

    public void toSQL(StringBuffer buffer) {
        buffer.append("SELECT ");
        // DISTINCT is never placed in front of an aggregate expression, even for Set results.
        if (distinct && !(getChild(0) instanceof ASTAggregateExpression))
            buffer.append("DISTINCT ");
        getChild(0).toSQL(buffer);
    }

    /**
     * Only COUNT expressions rewrite the finished buffer; for any other child, buf is left
     * unchanged.
     */
    public void fixup(StringBuffer buf) {
        if (getChild(0) instanceof ASTCountExpression) {
            ((ASTCountExpression)getChild(0)).fixup(buf);
        }
    }

}
