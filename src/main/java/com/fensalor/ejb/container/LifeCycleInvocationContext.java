/*
 * Walks a chain of life-cycle callbacks on one target. Each proceed() runs the next
 * RuntimeCallback, moving the cursor past it during the call and restoring it afterwards. There is
 * no method or timer, so both accessors return null. The parameter accessors throw
 * IllegalStateException.
 */
package com.fensalor.ejb.container;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.interceptor.InvocationContext;

/**
 * The invocation context of a life-cycle callback chain (post-construct, pre-destroy, ...):
 * proceed() runs the next callback; after the last one there is nothing more to run.
 */
final class LifeCycleInvocationContext implements InvocationContext {
    private final Object target;
    private RuntimeCallback next;
    private Map<String, Object> contextData;

    LifeCycleInvocationContext(Object target, RuntimeCallback first) {
        this.target = target;
        this.next = first;
    }

    public Object getTarget() {
        return target;
    }

    public Method getMethod() {
        return null;
    }

    public Object[] getParameters() {
        throw new IllegalStateException("A life-cycle callback has no parameters");
    }

    public void setParameters(Object[] params) {
        throw new IllegalStateException("A life-cycle callback has no parameters");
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
        RuntimeCallback rc = next;
        // End of the chain: unlike a business call, there is no bean method to run, so proceed()
        // returns null.
        if (rc == null)
            return null;
        next = rc.next;
        try {
            return rc.invoke(this);
        } finally {
            // Restoring the cursor lets a callback that calls proceed() again rerun the same rest
            // of the chain.
            next = rc;
        }
    }
}
