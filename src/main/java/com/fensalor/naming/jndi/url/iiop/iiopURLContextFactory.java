/*
 * Serves as the JNDI URL context factory for iiop URLs. The kind of urlInfo picks the result. Null
 * gives a bare context for later lookups, a String is looked up at once, and a String array is
 * tried entry by entry until one resolves.
 */
package com.fensalor.naming.jndi.url.iiop;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

public class iiopURLContextFactory implements ObjectFactory {
    public Object getObjectInstance(Object urlInfo, Name name, Context nameCtx,
                                    Hashtable environment) throws Exception {
        // Null urlInfo means the caller wants the context itself rather than a resolved object.
        if (urlInfo == null) {
            return new iiopURLContext(environment);
        } else if (urlInfo instanceof String) {
            return getUsingURL((String) urlInfo, environment);
        } else if (urlInfo instanceof String[]) {
            return getUsingURLs((String[]) urlInfo, environment);
        } else {
            // Any other argument type is rejected here, not passed on to a lookup.
            throw new ConfigurationException("iiopURLContextFactory.getObjectInstance: argument must be a URL String or an array of them");
        }
    }

    private static Object getUsingURL(String url, Hashtable env) throws NamingException {
        // A new context is built for each call, with the given environment.
        return (new iiopURLContext(env)).lookup(url);
    }

    // returns the first URL that resolves; rethrows the last failure if none does
    private static Object getUsingURLs(String[] urlArray, Hashtable env) throws NamingException {
        // Without this check, the loop would not run and throw ne would throw null, which raises
        // NullPointerException.
        if (urlArray.length == 0)
            throw new ConfigurationException("empty URL array");

        // One context is shared by every attempt in the array.
        iiopURLContext ctx = new iiopURLContext(env);
        NamingException ne = null;
        for (int i = 0; i < urlArray.length; i++) {
            try {
                return ctx.lookup(urlArray[i]);
            } catch (NamingException e) {
                ne = e;
            }
        }
        throw ne;
    }
}
