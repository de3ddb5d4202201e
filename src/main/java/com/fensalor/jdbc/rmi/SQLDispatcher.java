/*
 * Holds one JDBC object on the server and runs each incoming remote call on it by reflection. A
 * result that is a non-serializable instance of an interface return type, such as a Statement from
 * a Connection, is wrapped in a new child dispatcher so it can be called remotely too. The parent
 * keeps these children so that closing it unexports the whole tree. dispatch is synchronized, so
 * calls on one object run one at a time.
 */
package com.fensalor.jdbc.rmi;

import com.fensalor.corba.rmi.Dispatcher;
import com.fensalor.util.Utils;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.List;

import javax.rmi.PortableRemoteObject;

/**
 * SQL调用分发器。
 */
public class SQLDispatcher extends Dispatcher {
    /**
     * Children created by dispatch, allocated on first use.
     */
    private List<SQLDispatcher> relatedObjects;

    public SQLDispatcher(Object target) throws RemoteException {
        super(target);
    }

    @Override
    public synchronized Object dispatch(Method m, Object[] args) throws Throwable {
        // Unexporting happens before close itself runs on the target, so later remote calls on
        // this object or its children fail with NoSuchObjectException.
        if (m.getName().equals("close")) {
            destroy();
        }
        Object result;
        try {
            result = m.invoke(target, args);
        }
        catch (InvocationTargetException e) {
            // Unwrapping lets the caller see the target's own exception, for example an
            // SQLException, rather than the reflection wrapper.
            throw e.getTargetException();
        }

        // Serializable results such as strings and numbers are returned by value.
        if (result != null && m.getReturnType().isInterface() && !(result instanceof Serializable)) {
            result = new SQLDispatcher(result);
            if (relatedObjects == null) {
                relatedObjects = Utils.newList();
            }
            relatedObjects.add((SQLDispatcher) result);
        }
        return result;
    }

    protected void destroy() {
        if (relatedObjects != null && relatedObjects.size() > 0) {
            for (SQLDispatcher rdi : relatedObjects) {
                rdi.destroy();
            }
            relatedObjects.clear();
        }
        try {
            PortableRemoteObject.unexportObject(this);
        }
        catch (Exception e) {
        }
    }
}
