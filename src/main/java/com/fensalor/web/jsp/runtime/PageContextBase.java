/*
 * Provides the expression-language side of a JSP page context. One EL context is built lazily per
 * page context and shared by every expression method: direct evaluation, value and method
 * expressions, and variable bindings. It is wired to the application's EL resolver, to this page
 * as the JspContext, to the current function mapper and to a fresh variable mapper. The function
 * mapper field and the EL context are kept in step whichever is set first, and release drops both
 * so the next use rebuilds them. Resource injection and lifecycle callbacks go through the servlet
 * context, which must be a WebContainer.
 */
package com.fensalor.web.jsp.runtime;

import com.fensalor.deploy.runtime.Callback;
import com.fensalor.web.container.WebContainer;

import javax.el.ELContext;
import javax.el.ExpressionFactory;
import javax.el.FunctionMapper;
import javax.el.MethodExpression;
import javax.el.ValueExpression;
import javax.servlet.jsp.JspContext;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.el.ExpressionEvaluator;
import javax.servlet.jsp.el.VariableResolver;

import org.operamasks.el.compat.ExpressionEvaluatorImpl;
import org.operamasks.el.compat.VariableResolverImpl;
import org.operamasks.el.eval.ELContextImpl;
import org.operamasks.el.eval.ExpressionFactoryImpl;
import org.operamasks.el.eval.VariableMapperImpl;

/**
 * 此类实现了一部分的PageContext操作: 表达式相关功能, 包括变量和方法表达式求值等.
 */
public abstract class PageContextBase extends PageContext
{
    /**
     * Created on the first call to getELContext and cleared by release; variables bound through
     * setValueVariable or setMethodVariable stay visible to later expressions until then.
     */
    protected ELContextImpl elContext;
    protected FunctionMapper fnMapper;

    @Override
    public ELContext getELContext() {
        // The subclass must already supply a servlet context, and the default factory must return
        // a JspApplicationContextImpl, or the cast fails.
        if (elContext == null) {
            JspApplicationContextImpl jspAppCtx = (JspApplicationContextImpl)
                JspFactory.getDefaultFactory().getJspApplicationContext(getServletContext());
            elContext = new ELContextImpl(jspAppCtx.getELResolver());
            // Registering this page under JspContext lets resolvers reach the page scopes from the
            // EL context alone.
            elContext.putContext(JspContext.class, this);
            elContext.setFunctionMapper(fnMapper);
            elContext.setVariableMapper(new VariableMapperImpl());
            // Listeners are notified once per context, only when it is first built.
            jspAppCtx.fireELContextEvent(elContext);
        }
        return elContext;
    }

    @Override
    public void release() {
        // Clearing both makes a reused page context start the next request with a new EL context
        // and empty variable mappings.
        elContext = null;
        fnMapper = null;
    }

    public ExpressionFactory getExpressionFactory() {
        return ExpressionFactoryImpl.getInstance();
    }

    public FunctionMapper getFunctionMapper() {
        return fnMapper;
    }

    public void setFunctionMapper(FunctionMapper fnMapper) {
        this.fnMapper = fnMapper;
        // If no EL context exists yet, getELContext picks up the field when it builds one.
        if (elContext != null) {
            elContext.setFunctionMapper(fnMapper);
        }
    }

    public Object evaluateExpression(String expression, Class valueType) {
        Object value = ExpressionFactoryImpl.getInstance().evaluateExpression(
                getELContext(), expression, valueType);
        // Only a null result is changed: for a String target it always becomes the empty string;
        // for no target or Object it depends on the context parameter below; any other target type
        // returns null unchanged.
        if (valueType == null || Object.class.equals(valueType)) {
            if (value == null) {
                // 上下文初始化参数为 "false" 时, null 结果显示为空串
                if ("false".equals(getServletContext().getInitParameter("fensalor.el.object.null.representation")))
                    return "";
            }
        } else if (String.class.equals(valueType)) {
            if (value == null) {
                return "";
            }
        }
        return value;
    }

    public ValueExpression getValueExpression(String expression, Class valueType) {
        return getExpressionFactory().createValueExpression(
                getELContext(), expression, valueType);
    }

    public MethodExpression getMethodExpression(String expression, Class returnType, Class[] paramTypes) {
        return ExpressionFactoryImpl.getInstance().createMethodExpression(
                getELContext(),  expression, returnType, paramTypes);
    }

    /**
     * The binding lives in the shared EL context's variable mapper, so it applies to expressions
     * parsed afterwards through getELContext.
     */
    public void setValueVariable(String name, ValueExpression valueExpression) {
        getELContext().getVariableMapper().setVariable(name, valueExpression);
    }

    public void setMethodVariable(String name, MethodExpression methodExpression) {
        // 变量映射只支持value expression, 因此这里要把
        // method expression 包装成 value expression.
        ValueExpression ve = ExpressionFactoryImpl.getInstance()
                .createValueExpression(methodExpression, Object.class);
        getELContext().getVariableMapper().setVariable(name, ve);
    }

    @Override
    public ExpressionEvaluator getExpressionEvaluator() {
        // A new adapter over the shared expression factory is returned on every call.
        return new ExpressionEvaluatorImpl(ExpressionFactoryImpl.getInstance());
    }

    @Override
    public VariableResolver getVariableResolver() {
        return new VariableResolverImpl(this);
    }

    /**
     * Injection runs before the POST_CONSTRUCT callbacks, so those callbacks see the injected
     * resources; any failure reaches the caller as a Throwable.
     */
    public void injectResources(Object target) throws Throwable {
        WebContainer container = (WebContainer)getServletContext();
        container.getEnvContext().injectResources(target, this);
        container.invokeCallbackMethods(target, Callback.POST_CONSTRUCT);
    }

    /**
     * Any Throwable from the cast or the PRE_DESTROY callbacks is swallowed, so callers never see
     * a failure here.
     */
    public void destroyComponent(Object target) {
        try {
            WebContainer container = (WebContainer)getServletContext();
            container.invokeCallbackMethods(target, Callback.PRE_DESTROY);
        } catch (Throwable t) {}
    }

}
