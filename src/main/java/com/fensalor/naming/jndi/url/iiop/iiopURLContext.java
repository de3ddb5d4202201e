/*
 * Provides a URL context whose root context for a URL comes from CNContext.create; all other
 * context behaviour is inherited.
 */
package com.fensalor.naming.jndi.url.iiop;

import com.fensalor.naming.jndi.CNContext;
import com.fensalor.naming.jndi.GenericURLContext;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.spi.ResolveResult;

public class iiopURLContext extends GenericURLContext {
    public iiopURLContext(Hashtable env) {
        super(env);
    }

    /**
     * The returned ResolveResult pairs the resolved object with the part of the name still left to
     * resolve.
     */
    protected ResolveResult getRootContext(String name, Hashtable env) throws NamingException {
        return CNContext.create(name, env);
    }
}
