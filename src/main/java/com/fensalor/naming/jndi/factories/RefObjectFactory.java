/*
 * Resolves a reference that holds a "url" address to the object that URL names. It looks the URL
 * up in a context picked by getInitCtx.
 */
package com.fensalor.naming.jndi.factories;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ObjectFactory;

public class RefObjectFactory implements ObjectFactory {
    public RefObjectFactory() {
    }

    public Object getObjectInstance(Object rf, Name nm, Context ctx, Hashtable env) throws Exception {
        // The reference must hold a "url" address whose content is a String.
        String url = (String)((Reference)rf).get("url").getContent();
        // The full URL is passed to lookup, scheme included, because a scheme URL context expects
        // the whole URL.
        return getInitCtx(url, env).lookup(url);
    }

    // URL context for the scheme first, then a context supplied in the environment, then the default initial context
    private Context getInitCtx(String url, Hashtable env) throws NamingException {
        Context ctx = null;

        String urlScheme = getURLScheme(url);
        if (urlScheme != null)
            if ((ctx = NamingManager.getURLContext(urlScheme, env)) != null)
                return ctx;

        if (env != null) {
            ctx = (Context)env.get("fensalor.naming.initial.context");
            if (ctx != null)
                return ctx;
        }

        return NamingManager.getInitialContext(env);
    }

    private String getURLScheme(String url) {
        int colon_position = url.indexOf(':');
        int slash_position = url.indexOf('/');

        if (colon_position > 0 && (slash_position == -1 || colon_position < slash_position))
            return url.substring(0, colon_position);

        return null;
    }
}
