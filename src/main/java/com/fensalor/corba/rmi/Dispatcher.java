/*
 * Server side of a hash-keyed reflective call scheme. On construction it takes RemoteProxy's
 * method-to-hash table for the target's class and inverts it, so invoke can turn a received hash
 * back into a Method. dispatch calls that method on the target and rethrows the target's own
 * exception. When the declared return type is an interface and the result is neither Serializable,
 * Remote nor a CORBA object, dispatch wraps the result in a new Dispatcher so it is passed by
 * reference.
 */
package com.fensalor.corba.rmi;

import com.fensalor.util.Utils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

import javax.rmi.PortableRemoteObject;

public class Dispatcher extends PortableRemoteObject implements RemoteInvoker {
	//~ Instance fields ========================================================
	
    protected Object target;
    /**
     * Maps a hash to its method; it is filled once in the constructor and only read afterwards.
     */
    private Map<Long,Method> methodTable;


	//~ Constructors ===========================================================
    
    public Dispatcher(Object target) throws RemoteException {
        this.target = target;

        Map<Method,Long> methodTable = RemoteProxy.getMethodTable(target.getClass());
        this.methodTable = Utils.newMap();

        // If two methods produced the same hash, the later entry would replace the earlier one
        // here.
        for (Map.Entry<Method,Long> e : methodTable.entrySet()) {
            this.methodTable.put(e.getValue(), e.getKey());
        }
    }


	//~ Methods ================================================================
    
    public Object invoke(long methodHash, Object[] args) throws Throwable {
        Method method = methodTable.get(methodHash);
        if (method == null) {
            // A hash that matches none of the target's interface methods is rejected instead of
            // being matched loosely.
            throw new RemoteException("invalid method hash");
        }
        return dispatch(method, args);
    }

    protected Object dispatch(Method method, Object[] args) throws Throwable {
        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so the caller sees the exception the target method
            // itself threw.
            throw e.getTargetException();
        }
        // inspect return value and create new dispatcher if necessary
        if (result != null && method.getReturnType().isInterface() &&
            !(result instanceof Serializable) &&
            !(result instanceof Remote) && !(result instanceof org.omg.CORBA.Object))
        {
            result = new Dispatcher(result);
        }

        return result;
    }
}
