package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.Callback;
import com.fensalor.deploy.runtime.Interceptor;

import javax.interceptor.InvocationContext;

final class RuntimeCallback {

    final Interceptor interceptor;
    final Callback callback;
    final Object target;
    /**
     * Links callbacks into a singly linked chain.
     */
    RuntimeCallback next;

    RuntimeCallback(Interceptor interceptor, Callback callback, Object target) {
        this.interceptor = interceptor;
        this.callback = callback;
        this.target = target;
    }

    Object invoke(InvocationContext ejbctx) throws Exception {
        // Allows non-public callback methods to be invoked. This runs on every call.
        callback.method.setAccessible(true);
        // AROUND_INVOKE and interceptor-class callbacks take the context and return their own
        // result. Component methods take no argument, so the chain continues through proceed().
        if (callback.type == Callback.AROUND_INVOKE)
            return callback.method.invoke(target, ejbctx);
        else if (callback.isComponentMethod) {
            callback.method.invoke(target);
            return ejbctx.proceed();
        } else {
            return callback.method.invoke(target, ejbctx);
        }
    }
}
