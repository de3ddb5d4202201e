/*
 * Builds dynamic proxies that implement a caller's interface and forward every call to one named
 * MBean. The MBean is reached either through an MBeanServerConnection or through a J2EE Management
 * session. Both create methods check their arguments, then give Proxy.newProxyInstance a handler
 * that holds the connection and the ObjectName. Each handler turns getter-, is- and setter-shaped
 * methods into attribute reads and writes, and everything else into an operation call. It unwraps
 * JMX wrapper exceptions so the proxy caller sees the MBean's own exception.
 */
package com.fensalor.jmx;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.management.Attribute;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;
import javax.management.j2ee.Management;

/**
 * Model MBean的代理。
 */
public class MBeanProxy {
    /**
     * 创建本地Model MBean的代理实例。
     *
     * @param itf 接口。
     * @param server MBean服务器。
     * @param target MBean对象名。
     */
    public static Object create(Class itf, MBeanServerConnection server,
                                ObjectName target) {
        // All three arguments are required, so a null fails here rather than on the first proxied
        // call.
        if (itf==null || server==null || target==null)
            throw new NullPointerException();
        // Proxy can implement only interfaces, so a class is refused here with its name in the
        // message.
        if (!itf.isInterface())
            throw new IllegalArgumentException(itf.getName()+" is not an interface");
        // The proxy class is defined in the interface's own loader so the interface is visible to
        // it.
        ClassLoader loader = itf.getClassLoader();
        Class[] ifs = { itf };
        MBeanServerHandler handler = new MBeanServerHandler(server, target);
        return Proxy.newProxyInstance(loader, ifs, handler);
    }

    /**
     * 创建远程Model MBean的代理实例。
     *
     * @param itf 接口。
     * @param mejb MEJB对象。
     * @param target MBean对象名。
     */
    public static Object create(Class itf, Management mejb, ObjectName target) {
        if (itf==null || mejb==null || target==null)
            throw new NullPointerException();
        if (!itf.isInterface())
            throw new IllegalArgumentException(itf.getName()+" is not an interface");
        ClassLoader loader = itf.getClassLoader();
        Class[] ifs = { itf };
        MEJBHandler handler = new MEJBHandler(mejb, target);
        return Proxy.newProxyInstance(loader, ifs, handler);
    }

    /**
     * Dispatches the same way as MBeanServerHandler, but sends each call through the Management
     * remote interface instead of a connection.
     */
    private static class MEJBHandler implements InvocationHandler {
        private Management mejb;
        private ObjectName name;

        MEJBHandler(Management mejb, ObjectName name) {
            this.mejb = mejb;
            this.name = name;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                // This local name shadows the ObjectName field, so the field is reached as
                // this.name below.
                String name = method.getName();
                Class[] types = method.getParameterTypes();
                Class rtype = method.getReturnType();
                int n = args==null ? 0 : args.length;
                // A no-argument, non-void getX reads attribute X, keeping the text after the
                // prefix exactly as written: getHeapSize gives HeapSize and getfoo gives foo. A
                // method named just get is sent as an operation.
                if (name.startsWith("get") && name.length()>3 && n==0 && rtype!=Void.TYPE)
                    return mejb.getAttribute(this.name, name.substring(3));
                // The is prefix counts only for boolean or Boolean results, so an isReady that
                // returns int is invoked as operation isReady.
                if (name.startsWith("is") && name.length()>2 && n==0 && (rtype==Boolean.TYPE||rtype==Boolean.class))
                    return mejb.getAttribute(this.name, name.substring(2));
                // A setter must be void and take exactly one argument; its value is wrapped in an
                // Attribute and null is returned.
                if (name.startsWith("set") && name.length()>3 && n==1 && rtype==Void.TYPE) {
                    mejb.setAttribute(this.name, new Attribute(name.substring(3), args[0]));
                    return null;
                }
                // The signature is the parameter class names, e.g. reset(int, String) gives
                // {"int", "java.lang.String"}. Calls to equals, hashCode and toString on the proxy
                // also arrive here and become MBean operations.
                String[] sig = new String[types.length];
                for (int i=0; i<types.length; i++)
                    sig[i] = types[i].getName();
                return mejb.invoke(this.name, name, args, sig);
            } catch (ReflectionException e) {
                // Each JMX wrapper is replaced by the exception it carries. A checked exception
                // that the interface method does not declare reaches the caller wrapped by Proxy
                // in UndeclaredThrowableException.
                throw e.getTargetException();
            } catch (MBeanException e) {
                throw e.getTargetException();
            } catch (RuntimeMBeanException e) {
                throw e.getTargetException();
            } catch (RuntimeOperationsException e) {
                throw e.getTargetException();
            } catch (RuntimeErrorException e) {
                throw e.getTargetError();
            }
        }
    }

    /**
     * Dispatches like MEJBHandler, but on an MBeanServerConnection, whose IOException passes
     * through uncaught.
     */
    private static class MBeanServerHandler implements InvocationHandler {
        private MBeanServerConnection server;
        private ObjectName name;

        MBeanServerHandler(MBeanServerConnection server, ObjectName name) {
            this.server = server;
            this.name = name;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
                String name = method.getName();
                Class[] types = method.getParameterTypes();
                Class rtype = method.getReturnType();
                int n = args==null ? 0 : args.length;
                if (name.startsWith("get") && name.length()>3 && n==0 && rtype!=Void.TYPE)
                    return server.getAttribute(this.name, name.substring(3));
                if (name.startsWith("is") && name.length()>2 && n==0 && (rtype==Boolean.TYPE||rtype==Boolean.class))
                    return server.getAttribute(this.name, name.substring(2));
                if (name.startsWith("set") && name.length()>3 && n==1 && rtype==Void.TYPE) {
                    server.setAttribute(this.name, new Attribute(name.substring(3), args[0]));
                    return null;
                }
                String[] sig = new String[types.length];
                for (int i=0; i<types.length; i++)
                    sig[i] = types[i].getName();
                return server.invoke(this.name, name, args, sig);
            } catch (ReflectionException e) {
                throw e.getTargetException();
            } catch (MBeanException e) {
                throw e.getTargetException();
            } catch (RuntimeMBeanException e) {
                throw e.getTargetException();
            } catch (RuntimeOperationsException e) {
                throw e.getTargetException();
            } catch (RuntimeErrorException e) {
                throw e.getTargetError();
            }
        }
    }
}
