package com.fensalor.ejb.ejbql;

/**
 * A collection member declaration of the FROM clause: IN(path) [AS] identifier.
 */
class ASTCollectionMemberDecl extends QueryNode {
    String identifier;

    public ASTCollectionMemberDecl(QueryParser p, int id) {
        super(p, id);
    }

    /**
     * The path must end in a collection valued cmr-field; the identifier becomes a join
     * variable over its members.
     */
    public void accept() throws ParseException {
        ASTPathExpression pathExpr = (ASTPathExpression)getChild(0);
        Scope scope = parser.getScope();
        pathExpr.accept(scope, false);
        if (!pathExpr.isCollectionValuedPath())
            throw new ParseException
                ("Field '" + pathExpr.getLastField().getText() +
                 "' is not a collection valued cmr-field");
        scope.addJoinVariable(pathExpr.getIdentificationVar(),
                              pathExpr.getLastField().getCmrField(), identifier);
    }
}
