package com.fensalor.ejb.ejbql;

import com.fensalor.ejb.persistence.AbstractSchema;
import com.fensalor.ejb.persistence.CMPField;

/**
 * The MEMBER OF expression returns true if the left operand is a member of
 * the collection valued field.
 */
public class ASTMemberOfExpression extends QueryNode {

    boolean not;

    private IdentificationVar rangeVar;  // the range variable if not parameter
    private CMPField[] pkFields;         // the primary key columns
    private Scope[] subScopes;           // first sub-scope is parent scope
    private IdentificationVar[] subVars; // first sub-var is derived from path expr

    public ASTMemberOfExpression(QueryParser parser, int id) {
        super(parser, id);
    }

    /**
     * Requires the left side to be an entity of the same schema as the collection-valued path.
     * Then prepares one separate join scope per primary key field.
     */
    public void accept() throws ParseException {
        Expression leftExpr = (Expression)getChild(0);
        ASTPathExpression pathExpr = (ASTPathExpression)getChild(1);
        Scope scope = new Scope(parser, parser.getScope());

        AbstractSchema schema = null;
        // The path is accepted first because the parameter check needs the entity schema reached
        // by the path.
        if (leftExpr instanceof ASTInputParam) {
            // accept path expression
            pathExpr.accept(scope, true);
            // check the input parameter type against the entity type of the path
            schema = pathExpr.getIdentificationVar().getSchema();
            ((ASTInputParam)leftExpr).accept(schema);
            rangeVar = null; // do not use range var, use input parameter
        }
        else {
            // accept the identification variable
            leftExpr.accept();
            if (!leftExpr.hasEntityBeanValue()) // check if an entity bean identification
                throw new ParseException("Invalid MEMBER OF expression");
            rangeVar = leftExpr.getIdentificationVar();
            schema = rangeVar.getSchema();
            pathExpr.accept(scope, true);
        }

        // check if the path expression is collection-valued and has value type
        // identical to the value type of the left operand
        if (!pathExpr.hasCollectionValue() ||
            schema != pathExpr.getIdentificationVar().getSchema())
            throw new ParseException("Invalid MEMBER OF expression");
        // setup primary key columns
        pkFields = schema.pkey.keyFields;

        // setup table joins
        subScopes = new Scope[pkFields.length];
        subVars = new IdentificationVar[pkFields.length];
        subScopes[0] = scope;
        subVars[0] = pathExpr.getIdentificationVar();
        // Each key column gets its own subquery, so the path is accepted again into a fresh scope
        // for each one. Index 0 reuses the scope built above.
        for (int i = 1; i < subScopes.length; i++) {
            // separated child scopes for each key field
            subScopes[i] = new Scope(parser, parser.getScope());
            pathExpr.accept(subScopes[i], true);
            // Read right after each accept, so each entry matches the scope just used.
            subVars[i] = pathExpr.getIdentificationVar();
        }
    }

    /**
     * Writes one IN subquery per key column, joined by AND. For example: (q.k1 IN (SELECT s.k1
     * FROM ... WHERE ...) AND q.k2 IN (...)). For an input parameter each column takes a ? in key
     * field order, matching the entries ASTInputParam adds.
     */
    public void toSQL (StringBuffer sql) {
        sql.append(not ? "NOT (" : "(");
        for (int i = 0; i < pkFields.length; i++) {
            if (i > 0)
                sql.append(" AND ");
            StringBuffer tables = new StringBuffer();
            StringBuffer predicate = new StringBuffer();
            // generate table joins
            subScopes[i].generateTableJoins(tables, predicate);
            // generate the condition z IN (SELECT ...) to check if the range
            // variable z is a members of the collection valued expression.
            if (rangeVar != null) {
                sql.append(rangeVar.getQuantifier());
                sql.append(".");
                sql.append(pkFields[i].getColumnName());
            }
            else // input param
                sql.append("?");
            sql.append(" IN ");
            sql.append("(");
            sql.append("SELECT ");
            sql.append(subVars[i].getQuantifier());
            sql.append(".");
            sql.append(pkFields[i].getColumnName());
            sql.append(" FROM ");
            sql.append(tables.toString());
            sql.append(" WHERE ");
            sql.append(predicate.toString());
            sql.append(")");
        }
        sql.append(")");
    }
}
