/*
 * Describes an interceptor class with its level (default, class or method) and an optional
 * environment of named references. checkEjbCallbacks ties an EJB's legacy lifecycle methods to its
 * lifecycle callbacks: it looks up ejbCreate, ejbRemove, ejbActivate and ejbPassivate according to
 * the bean kind. It rejects a callback declared in the same class as a different legacy method of
 * that kind, then registers each legacy method that lacks the matching annotation as a callback.
 * Environment references are collected lazily and can be moved once into another EnvContext.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.ejb.MessageDrivenBean;
import javax.ejb.SessionBean;

public final class Interceptor extends CallbackTarget {
    public static final int DEFAULT_LEVEL = 1;           //缺省级别
    public static final int CLASS_LEVEL = 2;             //类级别
    public static final int METHOD_LEVEL = 3;            //方法级别

    /**
     * Exclusion bits combined by InterceptedMethod; they share the values 1 and 2 with the level
     * constants but form a separate scheme.
     */
    public static final int EXCLUDE_DEFAULT_INTERCEPTORS = 1;
    public static final int EXCLUDE_CLASS_INTERCEPTORS = 2;

    private int level;
    private EnvContext env;

    public Interceptor(Class<?> interceptorClass, int level) {
	super(interceptorClass);

	this.level = level;
    }

    public Class<?> getInterceptorClass() {
	return targetClass;
    }

    public void setInterceptorClass(Class<?> interceptorClass) {
	this.targetClass = interceptorClass;
    }

    public int getLevel() {
	return level;
    }

    public void setLevel(int level) {
	this.level = level;
    }

    public boolean isDefaultLevel() {
	return level == DEFAULT_LEVEL;
    }

    public boolean isClassLevel() {
	return level == CLASS_LEVEL;
    }

    public boolean isMethodLevel() {
	return level == METHOD_LEVEL;
    }

    /**
     * 对 EJB 描述符和其拦截器模型进行检查
     */
    public void checkEjbCallbacks(EJBModel em) {
	Class ejbClass = em.getEjbClass();

	boolean isStatelessSession =
	    em.isSession() && ((SessionBeanModel)em).isStateless();

	boolean isStatefulSession =
	    em.isSession() && ((SessionBeanModel)em).isStateful();

	boolean isMessageDrivenEjb = em.isMessageDriven();

	/* 下述各变量为拦截回调方法。无状态 session 和 message-driven EJB 的
	 * ejbCreate 由 postConstruct 变量处理，其 ejbRemove 由 preDestroy 变量
	 * 处理，只有有状态 session EJB 才可能使用 postActivate 和
	 * prePassivate变量。*/
	Method postConstruct = null;
	Method preDestroy = null;
	Method postActivate = null;
	Method prePassivate = null;

	if (isStatelessSession || isMessageDrivenEjb) {
	    try {
		// getMethod finds only public methods, inherited ones included; a missing method leaves
		// the variable null and skips its checks.
		postConstruct = ejbClass.getMethod("ejbCreate");
	    } catch (NoSuchMethodException e) {
		// do nothing
	    }
	}

	if ((isStatelessSession || isStatefulSession) &&
	    SessionBean.class.isAssignableFrom(ejbClass)) {
	    try {
		if (isStatelessSession) {
		    preDestroy = ejbClass.getMethod("ejbRemove");
		} else {
		    // This branch is reached only for stateful beans; if ejbActivate is missing,
		    // ejbPassivate is not looked up, and if only ejbPassivate is missing, postActivate
		    // keeps its value.
		    postActivate = ejbClass.getMethod("ejbActivate");
		    prePassivate = ejbClass.getMethod("ejbPassivate");
		}
	    } catch (NoSuchMethodException e) {
		// do nothing
	    }
	}

	if (isMessageDrivenEjb &&
	    MessageDrivenBean.class.isAssignableFrom(ejbClass)) {
	    try {
		preDestroy = ejbClass.getMethod("ejbRemove");
	    } catch (NoSuchMethodException e) {
		// do nothing
	    }
	}
	
	for (Callback cb : callbacks) {
	    int type = cb.type;
	    Method md = cb.method;

	    // A callback is rejected only when the legacy method exists, is a different method and is
	    // declared in the same class; e.g. a stateless bean declaring both ejbRemove() and a
	    // PRE_DESTROY callback cleanup() fails, while cleanup() in a superclass passes.
	    if (type == Callback.PRE_DESTROY) { // PreDestroy
		if (preDestroy != null && !preDestroy.equals(md) &&
		    preDestroy.getDeclaringClass() == md.getDeclaringClass()) {
		    throw new IllegalArgumentException(md.toString() +
			":The PreDestroy annotation can only be applied to the "
			+ "ejbRemove method");
		}

		continue;
	    }

	    if (type == Callback.POST_CONSTRUCT) { // PostConstruct
		if (postConstruct != null && !postConstruct.equals(md) &&
		    postConstruct.getDeclaringClass() == md.getDeclaringClass()) {
		    throw new IllegalArgumentException(md.toString() +
			":The PostConstruct annotation can only be applied to the "
			+ "ejbCreate method");
		}

		continue;
	    }

	    if (type == Callback.POST_ACTIVATE) { // PostActivate
		if (postActivate != null && !postActivate.equals(md) &&
		    postActivate.getDeclaringClass() == md.getDeclaringClass()) {
		    throw new IllegalArgumentException(md.toString() +
			":The PostActivate annotation can only be applied to the "
			+ "ejbActivate method");
		}

		continue;
	    }

	    if (type == Callback.PRE_PASSIVATE) { // PrePassivate
		if (prePassivate != null && !prePassivate.equals(md) &&
		    prePassivate.getDeclaringClass() == md.getDeclaringClass()) {
		    throw new IllegalArgumentException(md.toString() +
			":The PrePassivate annotation can only be applied to the "
			+ "ejbPassivate method");
		}

		continue;
	    }
	}

	// Runs after the check loop, so the legacy methods added here are not themselves checked; a
	// legacy method already carrying the matching annotation is not added here.
	if (preDestroy != null &&
	    !Utils.isAnnotationPresent(preDestroy,
				       Annotations.PreDestroyClass))
	    addCallback(Callback.PRE_DESTROY, preDestroy, true, true);

	if (postConstruct != null &&
	    !Utils.isAnnotationPresent(postConstruct,
				       Annotations.PostConstructClass))
	    addCallback(Callback.POST_CONSTRUCT, postConstruct, true, true);

        if (postActivate != null &&
	    !Utils.isAnnotationPresent(postActivate,
				       Annotations.PostActivateClass))
	    addCallback(Callback.POST_ACTIVATE, postActivate, true, true);

        if (prePassivate != null &&
	    !Utils.isAnnotationPresent(prePassivate,
				       Annotations.PrePassivateClass))
	    addCallback(Callback.PRE_PASSIVATE, prePassivate, true, true);
    }

    /**
     * Counts two methods as the same only when neither is private and their names and parameter
     * type names match; comparing names, not Class objects, equates same-named classes from
     * different loaders.
     */
    private static boolean isIdentical(Method method1, Method method2) {
	if (Modifier.isPrivate(method1.getModifiers()) ||
	    Modifier.isPrivate(method2.getModifiers()))
	    return false;

	if (!method1.getName().equals(method2.getName()))
	    return false;

	Class[] class1 = method1.getParameterTypes();
	Class[] class2 = method2.getParameterTypes();

	if (class1.length != class2.length)
	    return false;

	for (int i = 0; i < class1.length; i++) {
	    if (!class1[i].getName().equals(class2[i].getName()))
		return false;
	}

	return true;
    }


    /**
     * With create false this may return null.
     */
    public EnvContext getEnvContext(boolean create) {
	if (env == null && create)
	    env = new EnvContext();

	return env;
    }

    public void addEnvRef(NamedObject ref) {
	if (env == null)
	    env = new EnvContext();

	env.addNamedObject(ref);
    }

    /**
     * Each reference is cloned into targetEnv and the local context is then dropped, so a second
     * call moves nothing.
     */
    public void transferEnvRefs(EnvContext targetEnv) {
	if (env != null) {
	    for (NamedObject ref : env.getNamedObjects())
		targetEnv.addNamedObject((NamedObject)ref.clone());

	    env = null;
	}
    }
}
