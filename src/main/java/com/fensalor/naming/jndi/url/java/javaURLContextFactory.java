/*
 * Object factory for java: URLs. With no URL info it returns a fresh javaURLContext, and with a
 * single string it looks that URL up directly. With an array it tries each URL in order and
 * returns the first lookup that succeeds. Any other argument type raises ConfigurationException.
 */
package com.fensalor.naming.jndi.url.java;

import java.util.Hashtable;

import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

public class javaURLContextFactory implements ObjectFactory {

    public Object getObjectInstance(Object urlInfo, Name name, Context nameCtx,
				    Hashtable env) throws NamingException {
	if (urlInfo == null) {
	    return new javaURLContext(env);
	} else if (urlInfo instanceof String) {
	    return getUsingURL((String) urlInfo, env);
	} else if (urlInfo instanceof String[]) {
	    return getUsingURLs((String[]) urlInfo, env);
	} else {
	    throw new ConfigurationException("javaURLContextFactory.getObjectInstance: argument must be a java URL String or an array of them");
	}
    }

    /**
     * Looks up the given java URL in a new URL context.
     */
    private static Object getUsingURL(String url, Hashtable env)
            throws NamingException {
	return (new javaURLContext(env)).lookup(url);
    }

    private static Object getUsingURLs(String[] urls, Hashtable env)
            throws NamingException {
	if (urls.length == 0) {
	    throw new ConfigurationException("Empty URL array");
	}
	// Find the first result that works
	javaURLContext ctx = new javaURLContext(env);
	NamingException ne = null;
	for (int i = 0; i < urls.length; i++) {
	    try {
		return ctx.lookup(urls[i]);
	    } catch (NamingException e) {
		ne = e;
	    }
	}
	// The empty array was rejected above, so the loop runs at least once, and ne holds the
	// exception from the last URL tried when every lookup fails.
	throw ne;
    }
}
