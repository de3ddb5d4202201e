/*
 * Sets up the java:module JNDI context, backed by one ContextProvider per instance.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.naming.jndi.ContextProvider;
import com.fensalor.naming.jndi.LocalContextProvider;
import com.fensalor.naming.jndi.TransientContext;
import com.fensalor.util.StringManager;

import java.util.logging.Logger;

import javax.naming.NamingException;

/**
 * Represents a JNDI context for java:module namespace
 */
public class ModuleContext {

    private ContextProvider prov = null;

    private static Logger log = Logger.getLogger("fensalor.deploy.module");
    static StringManager sm = StringManager.getManager();

    /**
     * Binds the java:module context.
     */
    public void initBind() throws NamingException {
        // Building the TransientContext with the name and provider is all initBind does; the new
        // object is not kept here.
        ContextProvider contextProvider = getContextProvider();
        new TransientContext("java:module", contextProvider, null);
    }

    public ContextProvider getContextProvider() {
        // Created on first call and then reused, so repeated initBind calls pass the same
        // LocalContextProvider.
        if (prov == null) {
            prov = new LocalContextProvider();
        }
        return prov;
    }
}
