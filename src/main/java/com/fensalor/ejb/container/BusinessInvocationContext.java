/*
 * Carries one business-method call through its around-invoke chain. proceed() takes the next
 * RuntimeCallback of a linked list and moves the cursor past it while it runs. Once the list is
 * used up, it calls the method on the target by reflection with the current parameters.
 * Interceptors may replace the parameters and share a context-data map that is created on first
 * use.
 */
package com.fensalor.ejb.container;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.interceptor.InvocationContext;

/**
 * The invocation context of a business method: proceed() runs the next around-invoke
 * interceptor of the chain, and after the last one the bean's method.
 */
final class BusinessInvocationContext implements InvocationContext {
    private final Object target;
    private final Method method;
    private Object[] parameters;
    private RuntimeCallback next;
    private Map<String, Object> contextData;

    BusinessInvocationContext(Object target, Method method, Object[] parameters, RuntimeCallback first) {
        this.target = target;
        this.method = method;
        this.parameters = parameters;
        this.next = first;
    }

    public Object getTarget() {
        return target;
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getParameters() {
        return parameters;
    }

    /**
     * Only the count is checked, not the types. A null array is accepted only for a method without
     * parameters.
     */
    public void setParameters(Object[] params) {
        Class<?>[] types = method.getParameterTypes();
        if (params == null ? types.length != 0 : params.length != types.length)
            throw new IllegalArgumentException("Wrong number of parameters for " + method);
        this.parameters = params;
    }

    public Map<String, Object> getContextData() {
        if (contextData == null)
            contextData = new HashMap<String, Object>();
        return contextData;
    }

    public Object getTimer() {
        return null;
    }

    public Object proceed() throws Exception {
        // The cursor is restored in finally, so an interceptor that calls proceed() twice runs the
        // same rest of the chain again.
        RuntimeCallback rc = next;
        if (rc != null) {
            next = rc.next;
            try {
                return rc.invoke(this);
            } finally {
                next = rc;
            }
        }
        try {
            return method.invoke(target, parameters);
        } catch (InvocationTargetException ex) {
            // Unwraps the bean's own exception so the interceptors and the caller see it directly.
            // Errors stay wrapped.
            Throwable t = ex.getTargetException();
            if (t instanceof Exception)
                throw (Exception)t;
            throw ex;
        }
    }
}
