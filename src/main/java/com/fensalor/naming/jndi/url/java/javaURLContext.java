/*
 * Resolves names in the java: URL scheme by choosing a root context from the first path segment
 * after "java:" and handing the rest of the name back through a ResolveResult for further
 * resolution. The segments comp, module and app each map to an UnmodifiableContext over a static
 * provider. The segment global is looked up as a fixed binding, through an InitialContext or a
 * CNContext. Any other first segment resolves the whole remainder against a TransientContext
 * rooted at "java:".
 */
package com.fensalor.naming.jndi.url.java;

import com.fensalor.corba.ORBManager;
import com.fensalor.naming.jndi.CNContext;
import com.fensalor.naming.jndi.ContextProvider;
import com.fensalor.naming.jndi.GenericURLContext;
import com.fensalor.naming.jndi.LocalContextProvider;
import com.fensalor.naming.jndi.TransientContext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.ResolveResult;

public class javaURLContext extends GenericURLContext {

    static final String JAVA_URL   = "java:";
    static final String COMP       = "comp";
    static final String GLOBAL     = "global";
    static final String APP        = "app";
    static final String MODULE     = "module";
    public static final String FENSALOR_JEE6_GLOBAL_CONTEXT =
                                        "__fensalor__jee6__java__global";

    /**
     * These providers are static, so every javaURLContext instance resolves against the same
     * bindings.
     */
    private static ContextProvider root   = new LocalContextProvider();
    private static ContextProvider comp   = new ComponentContextProvider();
    private static ContextProvider module = new JavaModuleContextProvider();
    private static ContextProvider app    = new JavaAppContextProvider();

    public javaURLContext(Hashtable env) {
	super(env);
    }

    protected ResolveResult getRootContext(String name, Hashtable env)
           throws NamingException {
	if (!name.startsWith(JAVA_URL)) {
	    name = JAVA_URL + name;
	}
	// Example: "java:comp/env/x" gives rest "comp/env/x", posn 4 and ctxName "comp", and the
	// branch below trims rest to "env/x". "java:comp" has no slash, so rest becomes "".
	String rest = name.substring(name.indexOf(':') + 1, name.length());
	int posn = rest.indexOf('/');
	String ctxName;
	if (posn == -1) {
	    ctxName = rest;
	} else {
	    ctxName = rest.substring(0, posn);
	}
	Context rootCtx;
	if (ctxName.equals(COMP)) {
	    if (posn != -1) {
		rest = rest.substring(posn + 1, rest.length());
	    } else {
		rest = "";
	    }
	    rootCtx = getComponentContext(env);
	} else if (ctxName.equals(GLOBAL)) {
	    if (posn != -1) {
		rest = rest.substring(posn + 1, rest.length());
	    } else {
		rest = "";
            }
	    rootCtx = getGlobalContext(env);
	} else if (ctxName.equals(APP)) {
	    if (posn != -1) {
		rest = rest.substring(posn + 1, rest.length());
	    } else {
		rest = "";
	    }
	    rootCtx = getAppContext(env);
	} else if (ctxName.equals(MODULE)) {
	    if (posn != -1) {
		rest = rest.substring(posn + 1, rest.length());
	    } else {
		rest = "";
	    }
	    rootCtx = getModuleContext(env);
	} else {
	    // For an unrecognised first segment, rest is left untrimmed, so a name such as "foo/bar"
	    // is resolved in full against the transient java: root.
	    rootCtx = getJavaRootContext(env);
	}
	return new ResolveResult(rootCtx, rest);
    }

    private Context getGlobalContext(Hashtable env) throws NamingException {
        // When a server ORB exists, PROVIDER_URL is removed from the caller's env table itself
        // before the InitialContext is built. Otherwise a CNContext is created from the provider
        // URL, or from the loopback IIOP default when none is set.
        if (ORBManager.getServerORB() != null) {
	    env.remove(Context.PROVIDER_URL);
	    return (Context) new InitialContext(env)
                .lookup(FENSALOR_JEE6_GLOBAL_CONTEXT);
        } else {
	    String url = (String) env.get(Context.PROVIDER_URL);
	    if (url == null) {
		url = "iiop://127.0.0.1:6888";
	    }
	    Context ctx = (Context) CNContext.create(url, env).getResolvedObj();
            return (Context) ctx.lookup(FENSALOR_JEE6_GLOBAL_CONTEXT);
        }
    }

    private Context getJavaRootContext(Hashtable env) throws NamingException {
	return new TransientContext(JAVA_URL, root, env);
    }

    private Context getComponentContext(Hashtable env) throws NamingException {
	return new UnmodifiableContext("java:comp", comp, env);
    }

    private Context getModuleContext(Hashtable env) throws NamingException {
	return new UnmodifiableContext("java:module", module, env);
    }

    private Context getAppContext(Hashtable env) throws NamingException {
	return new UnmodifiableContext("java:app", app, env);
    }
}
