/*
 * Intercepts a business call and returns its result, turned to text, inside square brackets.
 */
package com.fensalor.ejb.beans;

import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

public class Brackets {
    @AroundInvoke
    public Object around(InvocationContext ic) throws Exception {
        return "[" + ic.proceed() + "]";
    }
}
