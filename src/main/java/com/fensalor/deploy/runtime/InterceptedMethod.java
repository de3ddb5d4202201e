/*
 * Records, for one business method, its interceptors with no class repeated, the exclusion bits
 * that switch off default or class interceptors, and the declared interceptor order.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.lang.reflect.Method;

public class InterceptedMethod {
    private Method method; // 拦截方法
    private int exclusion; // 方法拦截等级记录，值为EXCLUDE_DEFAULT_INTERCEPTORS或EXCLUDE_CLASS_INTERCEPTORS
    private Interceptor[] interceptors; // 已知待调用对象

    // field/method interceptor-order/interceptor-class标签值
    private String[] interceptorOrder;

    public InterceptedMethod(Method method) {
	this.method = method;
	interceptors = new Interceptor[0];
    }

    public void addInterceptor(Interceptor interceptor) {
	// An interceptor is ignored when the same object, or one for the same class, is already
	// present, even at another level.
	for (Interceptor i : interceptors) {
	    if (i == interceptor ||
		i.getInterceptorClass() == interceptor.getInterceptorClass())
		return;
	}

	interceptors = Utils.addToList(interceptors, interceptor);
    }

    public Method getMethod() {
	return method;
    }

    public int getExclusion() {
	return exclusion;
    }

    /**
     * 添加方法拦截等级。
     */
    public void addExclusion(int level) {
	// Bits accumulate: adding EXCLUDE_DEFAULT_INTERCEPTORS (1) then EXCLUDE_CLASS_INTERCEPTORS (2)
	// gives 3, and both checks then report true.
	exclusion |= level;
    }

    public boolean isExcludeDefaultInterceptors() {
	return (exclusion & Interceptor.EXCLUDE_DEFAULT_INTERCEPTORS) != 0;
    }

    public boolean isExcludeClassInterceptors() {
	return (exclusion & Interceptor.EXCLUDE_CLASS_INTERCEPTORS) != 0;
    }

    public boolean isIntercepted() {
	return interceptors.length != 0;
    }

    public Interceptor[] getInterceptors() {
	return interceptors;
    }

    public String[] getInterceptorOrder() {
	return interceptorOrder;
    }

    public void setInterceptorOrder(String[] interceptorOrder) {
	this.interceptorOrder = interceptorOrder;
    }
}
