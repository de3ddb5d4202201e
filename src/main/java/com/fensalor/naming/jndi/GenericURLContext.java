/*
 * Every JNDI operation on a URL name is carried out on a root context. The subclass's
 * getRootContext turns the URL into a Context and the name left under it, and resolve rejects any
 * other result. Each operation then runs on that context with the remaining name. A composite Name
 * carries the URL as its first atom, and its other atoms are appended to the remaining name. The
 * environment is a private copy passed to getRootContext on every operation, so edits made with
 * addToEnvironment apply to the next resolution.
 */
package com.fensalor.naming.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.ResolveResult;

/**
 * Base of the URL contexts (java:, iiop:, iiopname:, corbaname:). Every operation takes a URL
 * name, lets the subclass resolve the URL to a root context and the name left under it, and
 * performs the operation on that context.
 */
public abstract class GenericURLContext implements Context {

	/**
	 * Passed to getRootContext on every resolution and edited in place by addToEnvironment and
	 * removeFromEnvironment.
	 */
	protected Hashtable env;

	public GenericURLContext(Hashtable env) {
		// A null environment becomes an empty table, and the clone keeps later changes to the
		// caller's table from reaching this context.
		this.env = env == null ? new Hashtable() : (Hashtable)env.clone();
	}

	/**
	 * Resolves the URL to its root context (the resolved object, a Context) and the name that
	 * remains to be resolved under it.
	 */
	protected abstract ResolveResult getRootContext(String url, Hashtable env)
		throws NamingException;

	private ResolveResult resolve(String url) throws NamingException {
		// The URL is resolved again on every call; no root context is cached between operations.
		ResolveResult res = getRootContext(url, env);
		// A null resolved object also fails this test, so every result returned from here can be
		// cast by ctx.
		if (!(res.getResolvedObj() instanceof Context))
			throw new OperationNotSupportedException(url + " is not a context");
		return res;
	}

	/**
	 * The first atom of a composite name is the URL; the other atoms are appended to the name
	 * left by the URL.
	 */
	private ResolveResult resolve(Name name) throws NamingException {
		// An empty Name has no URL atom, so it is refused before getRootContext is called.
		if (name.isEmpty())
			throw new InvalidNameException("Empty URL name");
		ResolveResult res = resolve(name.get(0));
		if (name.size() > 1) {
			// The clone leaves the subclass's Name untouched. For example, a URL atom that leaves
			// "a", followed by the atoms "b" and "c", gives the remaining name a/b/c.
			Name rest = (Name)res.getRemainingName().clone();
			rest.addAll(name.getSuffix(1));
			res.setRemainingName(rest);
		}
		return res;
	}

	private static Context ctx(ResolveResult res) {
		// Both resolve methods have already checked the type, so this cast cannot fail for their
		// results.
		return (Context)res.getResolvedObj();
	}

	public Object lookup(String name) throws NamingException {
		ResolveResult res = resolve(name);
		return ctx(res).lookup(res.getRemainingName());
	}

	public Object lookup(Name name) throws NamingException {
		ResolveResult res = resolve(name);
		return ctx(res).lookup(res.getRemainingName());
	}

	public void bind(String name, Object obj) throws NamingException {
		ResolveResult res = resolve(name);
		ctx(res).bind(res.getRemainingName(), obj);
	}

	public void bind(Name name, Object obj) throws NamingException {
		ResolveResult res = resolve(name);
		ctx(res).bind(res.getRemainingName(), obj);
	}

	public void rebind(String name, Object obj) throws NamingException {
		ResolveResult res = resolve(name);
		ctx(res).rebind(res.getRemainingName(), obj);
	}

	public void rebind(Name name, Object obj) throws NamingException {
		ResolveResult res = resolve(name);
		ctx(res).rebind(res.getRemainingName(), obj);
	}

	public void unbind(String name) throws NamingException {
		ResolveResult res = resolve(name);
		ctx(res).unbind(res.getRemainingName());
	}

	public void unbind(Name name) throws NamingException {
		ResolveResult res = resolve(name);
		ctx(res).unbind(res.getRemainingName());
	}

	public void rename(String oldName, String newName) throws NamingException {
		// The URL is resolved three times, for lookup, bind and unbind. If the bind fails, the old
		// name stays bound; if the unbind fails, the object stays bound under both names.
		bind(newName, lookup(oldName));
		unbind(oldName);
	}

	public void rename(Name oldName, Name newName) throws NamingException {
		bind(newName, lookup(oldName));
		unbind(oldName);
	}

	public NamingEnumeration list(String name) throws NamingException {
		ResolveResult res = resolve(name);
		return ctx(res).list(res.getRemainingName());
	}

	public NamingEnumeration list(Name name) throws NamingException {
		ResolveResult res = resolve(name);
		return ctx(res).list(res.getRemainingName());
	}

	public NamingEnumeration listBindings(String name) throws NamingException {
		ResolveResult res = resolve(name);
		return ctx(res).listBindings(res.getRemainingName());
	}

	public NamingEnumeration listBindings(Name name) throws NamingException {
		ResolveResult res = resolve(name);
		return ctx(res).listBindings(res.getRemainingName());
	}

	public void destroySubcontext(String name) throws NamingException {
		ResolveResult res = resolve(name);
		ctx(res).destroySubcontext(res.getRemainingName());
	}

	public void destroySubcontext(Name name) throws NamingException {
		ResolveResult res = resolve(name);
		ctx(res).destroySubcontext(res.getRemainingName());
	}

	public Context createSubcontext(String name) throws NamingException {
		ResolveResult res = resolve(name);
		return ctx(res).createSubcontext(res.getRemainingName());
	}

	public Context createSubcontext(Name name) throws NamingException {
		ResolveResult res = resolve(name);
		return ctx(res).createSubcontext(res.getRemainingName());
	}

	public Object lookupLink(String name) throws NamingException {
		ResolveResult res = resolve(name);
		return ctx(res).lookupLink(res.getRemainingName());
	}

	public Object lookupLink(Name name) throws NamingException {
		ResolveResult res = resolve(name);
		return ctx(res).lookupLink(res.getRemainingName());
	}

	public NameParser getNameParser(String name) throws NamingException {
		ResolveResult res = resolve(name);
		return ctx(res).getNameParser(res.getRemainingName());
	}

	public NameParser getNameParser(Name name) throws NamingException {
		ResolveResult res = resolve(name);
		return ctx(res).getNameParser(res.getRemainingName());
	}

	public String composeName(String name, String prefix) throws NamingException {
		if (prefix == null || prefix.length() == 0)
			return name;
		if (name == null || name.length() == 0)
			return prefix;
		// Exactly one '/' joins the parts: "a" with the prefix "java:comp" or "java:comp/" both
		// give "java:comp/a". A null or empty side returns the other side unchanged.
		return prefix.endsWith("/") ? prefix + name : prefix + "/" + name;
	}

	public Name composeName(Name name, Name prefix) throws NamingException {
		// The prefix is cloned so that the caller's Name is not changed by addAll.
		Name result = (Name)prefix.clone();
		result.addAll(name);
		return result;
	}

	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		// The change reaches getRootContext from the next operation onward.
		return env.put(propName, propVal);
	}

	public Object removeFromEnvironment(String propName) throws NamingException {
		return env.remove(propName);
	}

	public Hashtable getEnvironment() throws NamingException {
		// A copy is returned, so changes to it do not reach this context.
		return (Hashtable)env.clone();
	}

	public String getNameInNamespace() throws NamingException {
		return "";
	}

	/**
	 * The resolved contexts are not closed here either; each operation leaves its context to
	 * getRootContext's result.
	 */
	public void close() throws NamingException {
	}
}
