package com.fensalor.ejb.ejbql;

/**
 * The IS EMPTY expression
 */
class ASTIsEmptyExpression extends QueryNode {

    boolean not;
    private Scope scope;

    public ASTIsEmptyExpression(QueryParser parser, int id) {
        super(parser, id);
    }

    public void accept () throws ParseException {
        if (!(getChild(0) instanceof ASTPathExpression))
            throw new ParseException("Illegal empty collection comparison expression");

        // accept path expression and check if the path is a collection-valued CMR field
        ASTPathExpression pathExpr = (ASTPathExpression)getChild(0);
        // Uses a private child scope so the joins for the path stay inside the subquery. toSQL
        // depends on accept having set it.
        scope = new Scope(parser, parser.getScope());
        pathExpr.accept(scope, true);

        if (!pathExpr.getLastField().isCollectionValuedCmrField())
            throw new ParseException("Illegal empty collection comparison expression");
    }

    public void toSQL (StringBuffer sql) {
        StringBuffer tables = new StringBuffer();
        StringBuffer predicate = new StringBuffer();
        // output table join and the join predicates
        scope.generateTableJoins(tables, predicate);
        // generate a subquery to check empty collection ...
        sql.append(not ? "EXISTS " : "NOT EXISTS ");
        sql.append("(");
        sql.append("SELECT * FROM ");
        sql.append(tables.toString());
        sql.append(" WHERE ");
        sql.append(predicate.toString());
        sql.append(")");
    }
}
