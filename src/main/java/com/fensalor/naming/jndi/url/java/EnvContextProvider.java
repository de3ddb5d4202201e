/*
 * Stands in for a component's "env" context without holding any state. Each read looks up the
 * invocation current at that moment and delegates to its env context provider, so one shared
 * instance serves every component. Modifying operations are rejected before any invocation is
 * consulted.
 */
package com.fensalor.naming.jndi.url.java;

import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.naming.jndi.ContextProvider;

import javax.naming.ConfigurationException;
import javax.naming.NameClassPair;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

final class EnvContextProvider implements ContextProvider {
    public EnvContextProvider() {
    }

    /**
     * Precondition: an invocation must be active on the calling thread, or ConfigurationException
     * is thrown. The invocation's env context is not null-checked here.
     */
    private ContextProvider getEnvContextProvider() throws NamingException {
        Invocation inv = InvocationContext.currentInvocation();
        if (inv == null)
            throw new ConfigurationException("No environment context");
        return inv.getEnvContext().getContextProvider();
    }

    public Object lookup(String name) throws NamingException {
        // The target is found again on every call, so two lookups in different invocations can
        // reach different providers.
        return getEnvContextProvider().lookup(name);
    }

    public NameClassPair[] list() throws NamingException {
        return getEnvContextProvider().list();
    }

    public boolean isEmpty() throws NamingException {
        // Unlike its sibling providers, isEmpty here asks the underlying provider and can throw
        // when no invocation is active.
        return getEnvContextProvider().isEmpty();
    }

    /**
     * These operations throw even when the underlying env provider would accept them.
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

    public void close() {
    }
}
