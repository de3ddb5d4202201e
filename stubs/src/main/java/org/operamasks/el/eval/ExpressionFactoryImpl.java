/*
 * Stand-in for the outside EL library's expression factory (org.operamasks.el.eval, another
 * product of the same maker, which can't be had). It hands the work to
 * com.sun.el.ExpressionFactoryImpl (org.glassfish.web:el-impl:2.2) and adds the call the server
 * makes: evaluateExpression.
 */
package org.operamasks.el.eval;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.MethodExpression;
import javax.el.ValueExpression;

public class ExpressionFactoryImpl extends ExpressionFactory {

    private static final ExpressionFactoryImpl instance = new ExpressionFactoryImpl();

    private final ExpressionFactory delegate = new com.sun.el.ExpressionFactoryImpl();

    public static ExpressionFactoryImpl getInstance() {
        return instance;
    }

    /**
     * Parses the expression and returns its value as the expected type.
     */
    public Object evaluateExpression(ELContext context, String expression, Class<?> expectedType) {
        if (expectedType == null)
            expectedType = Object.class;
        return delegate.createValueExpression(context, expression, expectedType).getValue(context);
    }

    public ValueExpression createValueExpression(ELContext context, String expression,
            Class<?> expectedType) {
        return delegate.createValueExpression(context, expression, expectedType);
    }

    public ValueExpression createValueExpression(Object instance, Class<?> expectedType) {
        return delegate.createValueExpression(instance, expectedType);
    }

    public MethodExpression createMethodExpression(ELContext context, String expression,
            Class<?> expectedReturnType, Class<?>[] expectedParamTypes) {
        return delegate.createMethodExpression(context, expression, expectedReturnType,
                                               expectedParamTypes);
    }

    public Object coerceToType(Object obj, Class<?> targetType) {
        return delegate.coerceToType(obj, targetType);
    }
}
