/*
 * Client side of the scheme. It is a dynamic proxy handler that turns each interface call into
 * invoker.invoke with that method's hash from RemoteProxy. Any RemoteInvoker it gets back is
 * wrapped in a new proxy of the method's declared return type. Methods declared by Object, such as
 * equals and hashCode, run on the invoker itself.
 */
package com.fensalor.corba.rmi;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;

public class RemoteInvocationHandler implements InvocationHandler {
	//~ Instance fields ========================================================
	
	protected RemoteInvoker invoker;
	private Map<Method,Long> methodTable;


	//~ Constructors ===========================================================
	
	public RemoteInvocationHandler(RemoteInvoker invoker) {
		this.invoker = invoker;
	}


	//~ Methods ================================================================
	
	public Object invoke(Object proxy, Method method, Object[] args)
		throws Throwable 
	{
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(invoker, args);
		}
		long methodHash = getMethodHash(proxy, method);
		Object result = invoker.invoke(methodHash, args);
		
		// inspect return value and create proxy if necessary
		if (result instanceof RemoteInvoker) {
			Class type = method.getReturnType();
			result = RemoteProxy.create(type, (RemoteInvoker) result);
		}
		
		return result;
	}
	
	protected long getMethodHash(Object proxy, Method method) {
		// The table is built lazily on the first call from the proxy class's interfaces, then
		// reused for every later call on this handler.
		if (methodTable == null) {
        	methodTable = RemoteProxy.getMethodTable(proxy.getClass());
		}
		Long hash = methodTable.get(method);
		if (hash == null) {
			throw new NoSuchMethodError(method.getName());
		}
		return hash.longValue();
    }
}
