/*
 * Factory for dynamic proxies that route calls on a JDBC interface through
 * SQLRemoteInvocationHandler to a RemoteInvoker. DataSourceProxy uses it for connections, and the
 * handler uses it for each remote result.
 */
package com.fensalor.jdbc.rmi;

import com.fensalor.corba.rmi.RemoteInvoker;

import java.lang.reflect.Proxy;

/**
 * 远程访问SQL接口的动态代理。
 */
public class SQLRemoteProxy {
    /**
     * 返回指定类加载器和一组接口的动态代理类的实例。
     *
     * <p>动态代理类invoke方法实现方式为调用远程的RemoteInvoker对象的invoke方法。
     *
     * @param loader 要定义代理类的类加载器。
     * @param interfaces (所有)代理类要实现的接口列表。
     * @param invoker 远程对象的引用。
     */
    public static Object create(ClassLoader loader, Class[] interfaces, RemoteInvoker invoker) {
        // A null invoker is rejected here, so the failure shows up at creation instead of on the
        // first call.
        if (invoker == null) {
            throw new NullPointerException();
        }
        return Proxy.newProxyInstance(loader,
                                      interfaces,
                                      new SQLRemoteInvocationHandler(invoker));
    }

    /**
     * 返回指定类接口的动态代理类的实例。
     *
     * <p>动态代理类invoke方法实现方式为调用远程的RemoteInvoker对象的invoke方法。
     *
     * @param type 要定义代理类的接口。
     * @param invoker 远程对象的引用。
     */
    public static Object create(Class type, RemoteInvoker invoker) {
        // The proxy is defined in the interface's own class loader and implements only that one
        // interface.
        return create(type.getClassLoader(),
                      new Class[] {type},
                      invoker);
    }
}
