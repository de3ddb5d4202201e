/*
 * Stand-in for the outside EL library's parsed expression (org.operamasks.el.parser, which can't
 * be had). applyFunctionMapper binds the functions the expression calls through
 * org.glassfish.web:el-impl:2.2, which fails with an ELException for a function the mapper does
 * not know.
 */
package org.operamasks.el.parser;

import javax.el.ELContext;
import javax.el.ELException;
import javax.el.ELResolver;
import javax.el.FunctionMapper;
import javax.el.VariableMapper;

import com.sun.el.lang.ExpressionBuilder;

public class ELNode {

    /**
     * An expression that is literal text only.
     */
    public static class LITERAL extends ELNode {
        LITERAL(String expression) {
            super(expression);
        }
    }

    private String expression;

    ELNode(String expression) {
        this.expression = expression;
    }

    public void applyFunctionMapper(final FunctionMapper fnMapper) throws ELException {
        ELContext ctx = new ELContext() {
            public ELResolver getELResolver() {
                return null;
            }
            public FunctionMapper getFunctionMapper() {
                return fnMapper;
            }
            public VariableMapper getVariableMapper() {
                return null;
            }
        };
        new ExpressionBuilder(expression, ctx).createValueExpression(Object.class);
    }
}
