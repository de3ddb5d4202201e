package com.fensalor.cluster.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base class for encapsulating method call on any object.
 */
public class MethodCall {
    protected String objectName;

    // The name of the method to be invoked
    protected String methodName;

    // This is our argument list
    protected Object[] args;

    protected Class[] types;

    /**
     * Constructor.
     *
     * @param objectName  The name of the object on which this method call
     *                    will take effect.
     * @param methodName  The name of the method to invoke
     * @param args        <I>Optional</I> parameter to this method call.  
     *                    It may be <B>null</B>.
     * @param types       <I>Optional</I> parameter to this method call. 
     *                    It may be <B>null</B>.
     */
    public MethodCall(String objectName, String methodName, Object[] args, Class[] types) {
	this.objectName = objectName;
        this.methodName = methodName;
        this.args       = args;
	this.types      = types;
    }

    public String getObjectName() { return objectName; }

    public String getMethodName() { return methodName; }

    /**
     * Return the arguments list.
     */
    public Object[] getArgs() { return args; }

    /**
     * Return the types list.
     */
    public Class[] getTypes() { return types; }

    private Method findMethod(Class clazz)
	throws NoSuchMethodException
    {
	// Try to find the method by name and parameters type if possible
	if (types != null) {
	    return clazz.getMethod(methodName, types);
	}

	// Try to find the method by name and parameters count
	int nargs = (args == null) ? 0 : args.length;
	for (Method m: clazz.getMethods()) {
	    if (m.getName().equals(methodName) &&
		m.getParameterTypes().length == nargs) {
		return m;
	    }
	}

	throw new NoSuchMethodException(methodName);
    }

    public Object invoke(Object object) 
	throws NoSuchMethodException,
	       IllegalAccessException,
	       IllegalArgumentException,
	       InvocationTargetException 
    {
	Method m = findMethod(object.getClass());
	return m.invoke(object, args);
    }
}
