/*
 * Immutable record of one interceptor or lifecycle callback: its kind as one of the int constants,
 * the reflected method, and two flags that CallbackTarget uses to choose which signature checks
 * apply.
 */
package com.fensalor.deploy.runtime;

import java.lang.reflect.Method;

/**
 * ejb中Bean的Callback .
 */
public final class Callback
{

	/**
	 * 生命周期回调类型.
	 */
	public static final int POST_CONSTRUCT = 0;
	public static final int PRE_DESTROY = 1;
	public static final int POST_ACTIVATE = 2;
	public static final int PRE_PASSIVATE = 3;
	public static final int AROUND_INVOKE = 4;

	/**
	 * One more than the highest type value, so it can size an array indexed by callback type.
	 */
	public static final int MAX_CALLBACKS = 5;

	public final int type;
	public final Method method;
	public final boolean isComponentMethod;
	public final boolean isEjbCallback;

	public Callback(int type, Method method, boolean isComponentMethod, boolean isEjbCallback)
	{
		this.type = type;
		this.method = method;
		this.isComponentMethod = isComponentMethod;
		this.isEjbCallback=isEjbCallback;
	}
}
