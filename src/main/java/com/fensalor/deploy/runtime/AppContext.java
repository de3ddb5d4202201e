/*
 * Creates the application-scoped naming context named java:app, backed by a local context provider
 * that is made on first use and reused by later calls.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.naming.jndi.ContextProvider;
import com.fensalor.naming.jndi.LocalContextProvider;
import com.fensalor.naming.jndi.TransientContext;
import com.fensalor.util.StringManager;

import java.util.logging.Logger;

import javax.naming.NamingException;

/**
 * 此类用于创建应用上下文（java:app）。
 **/
public class AppContext {
    private ContextProvider prov = null;

    private static Logger log = Logger.getLogger("fensalor.deploy.app");

    static StringManager sm = StringManager.getManager();

    public void initBind()
            throws NamingException {
        ContextProvider cp = this.getContextProvider();
        // The new context object is not kept here; it is built against the shared provider and
        // then dropped.
        new TransientContext("java:app", cp, null);
    }

    public ContextProvider getContextProvider() {
        // Made once and cached, so repeated initBind calls all use the same provider.
        if (prov == null) {
            prov = new LocalContextProvider();
        }
        return prov;
    }

}
