/*
 * Invocation handler behind the client proxies. It forwards each interface call to the remote
 * invoker together with a method hash. Any invoker that comes back is turned into a further proxy
 * of the method's return type, so Connection.createStatement, for example, yields a Statement
 * proxy. Transport errors surface as SQLExceptions.
 */
package com.fensalor.jdbc.rmi;

import com.fensalor.corba.rmi.RemoteInvocationHandler;
import com.fensalor.corba.rmi.RemoteInvoker;

import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.sql.SQLException;

/**
 * 远程SQL调用InvocationHandler。
 */
public class SQLRemoteInvocationHandler extends RemoteInvocationHandler {
    public SQLRemoteInvocationHandler(RemoteInvoker invoker) {
        super(invoker);
    }

    /**
     * 处理代理实例上的方法调用并返回结果。
     * @param proxy 方法调用的代理实例，是一个动态代理类对象。
     * @param method 代理实例上调用的接口方法。
     * @param args 一个包含调用过程中传递的参数值的对象数组，如果接口方法不接受参数，则为null。
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            // Object methods such as equals, hashCode and toString run on the local invoker
            // reference, with no remote call.
            return method.invoke(invoker, args);
        }
        long methodHash = getMethodHash(proxy, method);
        Object result;
        try {
            result = invoker.invoke(methodHash, args);
        }
        catch (NoSuchObjectException e) {
            String mn = method.getName();
            if (mn.equals("close")) {
                return null;
            }
            else if (mn.equals("isClosed")) {
                return Boolean.TRUE;
            }
            else {
                throw new SQLException("object closed");
            }
        }
        catch (RemoteException e) {
            // The RemoteException is kept as the cause, so JDBC callers only need to catch
            // SQLException.
            SQLException cause = new SQLException(e.getMessage());
            cause.initCause(e);
            throw cause;
        }

        if (result instanceof RemoteInvoker) {
            // The declared return type becomes the proxy interface, for example ResultSet for
            // executeQuery.
            result = SQLRemoteProxy.create(method.getReturnType(), (RemoteInvoker) result);
        }

        return result;
    }
}
