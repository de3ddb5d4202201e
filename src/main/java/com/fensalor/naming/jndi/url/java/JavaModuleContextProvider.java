/*
 * Stands in for the module-level naming context. Reads go to the module context provider of the
 * current invocation. During a servlet invocation, it also exposes an "env" entry backed by the
 * invocation-driven EnvContextProvider. Modifying operations always throw.
 */
package com.fensalor.naming.jndi.url.java;

import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;
import com.fensalor.naming.jndi.ContextProvider;
import com.fensalor.util.Utils;
import com.fensalor.web.container.ServletInvocation;

import javax.naming.ConfigurationException;
import javax.naming.NameClassPair;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class JavaModuleContextProvider implements ContextProvider {
    /**
     * A separate static instance from ComponentContextProvider's; both are stateless, so either
     * resolves the same env context for a given invocation.
     */
    private static ContextProvider envCtx = new EnvContextProvider();

    public JavaModuleContextProvider() {
    }

    public Object lookup(String name) throws NamingException {
        // "env" is intercepted only for servlet invocations. Otherwise it falls through to the
        // module provider, which throws ConfigurationException when no invocation is active.
        if (name.equals("env")) {
            Invocation inv = InvocationContext.currentInvocation();
            if (inv instanceof ServletInvocation)
                return envCtx;
        }
        return getJavaModuleContextProvider().lookup(name);
    }

    /**
     * Precondition: an invocation must be active. The invocation's module context is not
     * null-checked here.
     */
    private ContextProvider getJavaModuleContextProvider() throws NamingException {
        Invocation inv = InvocationContext.currentInvocation();
        if (inv == null)
            throw new ConfigurationException("No module context");
        return inv.getModuleContext().getContextProvider();
    }

    public NameClassPair[] list() throws NamingException {
        // The module list is fetched first, so with no invocation this throws before the servlet
        // check runs.
        NameClassPair[] nc = getJavaModuleContextProvider().list();

        Invocation inv = InvocationContext.currentInvocation();
        // For a servlet invocation, the list is passed to Utils.prependToList with an "env" entry,
        // matching what lookup intercepts.
        if (inv instanceof ServletInvocation)
            nc = Utils.prependToList(nc, new NameClassPair("env", "javax.naming.Context"));

        return nc;
    }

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
        // Returns false without consulting any invocation, so it never throws.
        return false;
    }

    public void close() {
    }
}
