/*
 * Stand-in for the outside EL library's JSP 2.0 expression evaluator (org.operamasks.el.compat,
 * which can't be had). Expressions are evaluated by the given javax.el factory in a context whose
 * top-level names come from the VariableResolver.
 */
package org.operamasks.el.compat;

import java.beans.FeatureDescriptor;
import java.lang.reflect.Method;
import java.util.Iterator;

import javax.el.ArrayELResolver;
import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.ValueExpression;
import javax.el.VariableMapper;
import javax.servlet.jsp.el.ELException;
import javax.servlet.jsp.el.Expression;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.FunctionMapper;
import javax.servlet.jsp.el.VariableResolver;

public class ExpressionEvaluatorImpl extends ExpressionEvaluator {

    private ExpressionFactory factory;

    public ExpressionEvaluatorImpl(ExpressionFactory factory) {
        this.factory = factory;
    }

    public Expression parseExpression(final String expression, final Class expectedType,
            final FunctionMapper fMapper) throws ELException {
        try {
            factory.createValueExpression(context(null, fMapper), expression, expectedType);
        } catch (javax.el.ELException ex) {
            throw new ELException(ex.getMessage(), ex);
        }
        return new Expression() {
            public Object evaluate(VariableResolver vResolver) throws ELException {
                return ExpressionEvaluatorImpl.this.evaluate(expression, expectedType,
                                                             vResolver, fMapper);
            }
        };
    }

    public Object evaluate(String expression, Class expectedType, VariableResolver vResolver,
            FunctionMapper fMapper) throws ELException {
        try {
            ELContext ctx = context(vResolver, fMapper);
            ValueExpression ve = factory.createValueExpression(ctx, expression, expectedType);
            return ve.getValue(ctx);
        } catch (javax.el.ELException ex) {
            throw new ELException(ex.getMessage(), ex);
        }
    }

    private static ELContext context(final VariableResolver vResolver,
            final FunctionMapper fMapper) {
        final CompositeELResolver resolver = new CompositeELResolver();
        resolver.add(new ELResolver() {
            public Object getValue(ELContext ctx, Object base, Object property) {
                if (base != null || vResolver == null)
                    return null;
                ctx.setPropertyResolved(true);
                try {
                    return vResolver.resolveVariable(String.valueOf(property));
                } catch (ELException ex) {
                    throw new javax.el.ELException(ex.getMessage(), ex);
                }
            }
            public Class<?> getType(ELContext ctx, Object base, Object property) {
                return null;
            }
            public void setValue(ELContext ctx, Object base, Object property, Object value) {
            }
            public boolean isReadOnly(ELContext ctx, Object base, Object property) {
                return true;
            }
            public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext ctx, Object base) {
                return null;
            }
            public Class<?> getCommonPropertyType(ELContext ctx, Object base) {
                return base == null ? String.class : null;
            }
        });
        resolver.add(new MapELResolver(true));
        resolver.add(new ListELResolver(true));
        resolver.add(new ArrayELResolver(true));
        resolver.add(new BeanELResolver(true));
        final javax.el.FunctionMapper functions = new javax.el.FunctionMapper() {
            public Method resolveFunction(String prefix, String localName) {
                return fMapper == null ? null : fMapper.resolveFunction(prefix, localName);
            }
        };
        return new ELContext() {
            public ELResolver getELResolver() {
                return resolver;
            }
            public javax.el.FunctionMapper getFunctionMapper() {
                return functions;
            }
            public VariableMapper getVariableMapper() {
                return null;
            }
        };
    }
}
