package com.fensalor.naming.jndi;

import com.fensalor.corba.ORBManager;
import com.fensalor.naming.NameService;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;
import javax.naming.spi.ResolveResult;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NamingContext;

/**
 * Initial context factory of the CosNaming JNDI provider. With a PROVIDER_URL the context is
 * rooted at that server's NameService; without one, inside the server, at the local naming root.
 * A SECURITY_PRINCIPAL logs in through the ORB's SecurityController before the context is made.
 */
public class CNContextFactory implements InitialContextFactory {

    public Context getInitialContext(Hashtable environment) throws NamingException {
	Hashtable env = environment == null ? new Hashtable() : (Hashtable) environment.clone();
	String url = (String) env.get(Context.PROVIDER_URL);

	NamingContext localRoot = null;
	if (url == null && ORBManager.getServerORB() != null)
	    localRoot = NameService.getRootContext();
	if (localRoot == null && url == null)
	    url = CNContext.DEFAULT_URL;

	ORB orb = localRoot != null ? ORBManager.getServerORB() : CNContext.getORB(url, env);
	login(orb, env);

	if (localRoot != null)
	    return new CNContext(orb, localRoot, env);

	ResolveResult res = CNContext.create(url, env);
	Context ctx = (Context) res.getResolvedObj();
	if (!res.getRemainingName().isEmpty())
	    return (Context) ctx.lookup(res.getRemainingName());
	return ctx;
    }

    private static void login(ORB orb, Hashtable env) throws NamingException {
	String principal = (String) env.get(Context.SECURITY_PRINCIPAL);
	if (principal == null)
	    return;
	Object credentials = env.get(Context.SECURITY_CREDENTIALS);
	try {
	    ORBManager.getSecurityController(orb).login(principal, credentials);
	} catch (Exception ex) {
	    AuthenticationException ne = new AuthenticationException(principal);
	    ne.setRootCause(ex);
	    throw ne;
	}
    }
}
