/*
 * Stands in for the application-level naming context. Each read finds the app context provider of
 * the invocation current at that moment and forwards to it, so a single instance serves whatever
 * application is running. Modifying operations always throw OperationNotSupportedException.
 */
package com.fensalor.naming.jndi.url.java;

import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.naming.jndi.ContextProvider;

import javax.naming.ConfigurationException;
import javax.naming.NameClassPair;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class JavaAppContextProvider implements ContextProvider {
    public JavaAppContextProvider() {
    }

    public Object lookup(String name) throws NamingException {
        // The target is resolved on every call and not cached, so it follows the current
        // invocation.
        return getJavaAppContextProvider().lookup(name);
    }

    /**
     * Precondition: an invocation must be active, or ConfigurationException "No app context" is
     * thrown. The invocation's app context is not null-checked here.
     */
    private ContextProvider getJavaAppContextProvider() throws NamingException {
        Invocation inv = InvocationContext.currentInvocation();
        if (inv == null)
            throw new ConfigurationException("No app context");
        return inv.getAppContext().getContextProvider();
    }


    public NameClassPair[] list() throws NamingException {
        return getJavaAppContextProvider().list();
    }

    /**
     * These reject writes even when the underlying app provider would allow them.
     */
    public void bind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException("bind is not supported");
    }

    public void rebind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException("rebind is not supported");
    }

    public void unbind(String name) throws NamingException {
        throw new OperationNotSupportedException("unbind is not supported");
    }

    public ContextProvider createSubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException("createSubcontext is not supported");
    }

    public void destroySubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException("destroySubcontext is not supported");
    }

    public boolean isEmpty() {
        // Returns false without consulting any invocation, so it never throws, unlike lookup and
        // list.
        return false;
    }

    public void close() {
    }
}
