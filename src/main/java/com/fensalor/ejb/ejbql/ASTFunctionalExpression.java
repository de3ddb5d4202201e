/*
 * Handles a function call in a query; its children are the arguments, gathered in order into an
 * array and handed to the attached Function. During accept each argument is accepted before the
 * function checks the whole list. SQL output and the result type are delegated to the function, so
 * function must be assigned before any of these methods run.
 */
package com.fensalor.ejb.ejbql;

/**
 * The functional expressions is used to invoke Function instances.
 */
class ASTFunctionalExpression extends com.fensalor.ejb.ejbql.Expression {

    Function function;

    public ASTFunctionalExpression(QueryParser parser, int id) {
        super(parser, id);
    }

    public Expression[] getArgumentList () {
        int n = getNumChildren();
        Expression[] args = new Expression[n];
        for (int i = 0; i < n; i++)
            args[i] = (Expression)getChild(i);
        return args;
    }

    public void accept() throws ParseException {
        // accept arguments
        Expression[] args = getArgumentList();
        for (int i = 0; i < args.length; i++)
            args[i].accept();
        // invoke function to accept
        function.accept(args);
    }

    public void toSQL (StringBuffer sql) {
        // output function
        Expression[] args = getArgumentList();
        function.toSQL(args, sql);
    }

    public Class getType() {
        return function.getReturnType();
    }
}
