/*
 * One naming level is kept as an insertion-ordered map of atom names to objects, and every method
 * except close locks the instance. A subcontext is another LocalContextProvider stored as a value,
 * so nested providers form a tree. A name may be bound to null: lookup tells such a binding from
 * an absent name, and list reports its class name as null.
 */
package com.fensalor.naming.jndi;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NotContextException;

/**
 * In-memory ContextProvider of this JVM. All operations lock the table, so one provider may be
 * shared by every thread.
 */
public class LocalContextProvider implements ContextProvider {

	/**
	 * Insertion order is kept, so list returns the bindings in the order they were first bound.
	 */
	private final Map<String, Object> bindings = new LinkedHashMap<String, Object>();

	public LocalContextProvider() {
	}

	public synchronized Object lookup(String name) throws NamingException {
		Object obj = bindings.get(name);
		// get returns null both for a name bound to null and for an absent name; containsKey
		// separates the two, so only an absent name throws.
		if (obj == null && !bindings.containsKey(name))
			throw new NameNotFoundException(name);
		return obj;
	}

	public synchronized NameClassPair[] list() throws NamingException {
		// The array is sized and filled under the same lock, so the binding count cannot change
		// between the two steps.
		NameClassPair[] pairs = new NameClassPair[bindings.size()];
		int i = 0;
		for (Map.Entry<String, Object> e : bindings.entrySet()) {
			Object obj = e.getValue();
			String className;
			// A nested provider is listed under the Context class name instead of its own class.
			if (obj instanceof ContextProvider)
				className = Context.class.getName();
			else
				className = obj == null ? null : obj.getClass().getName();
			pairs[i++] = new NameClassPair(e.getKey(), className);
		}
		return pairs;
	}

	public synchronized boolean isEmpty() {
		return bindings.isEmpty();
	}

	public synchronized void bind(String name, Object obj) throws NamingException {
		if (bindings.containsKey(name))
			throw new NameAlreadyBoundException(name);
		bindings.put(name, obj);
	}

	public synchronized void rebind(String name, Object obj) throws NamingException {
		// Replaces any existing value, including a subcontext, without closing it or checking that
		// it is empty.
		bindings.put(name, obj);
	}

	public synchronized void unbind(String name) throws NamingException {
		if (!bindings.containsKey(name))
			throw new NameNotFoundException(name);
		bindings.remove(name);
	}

	public synchronized ContextProvider createSubcontext(String name) throws NamingException {
		if (bindings.containsKey(name))
			throw new NameAlreadyBoundException(name);
		// The same provider is bound here and returned, so the caller and this table share it.
		ContextProvider sub = new LocalContextProvider();
		bindings.put(name, sub);
		return sub;
	}

	public synchronized void destroySubcontext(String name) throws NamingException {
		if (!bindings.containsKey(name))
			throw new NameNotFoundException(name);
		Object obj = bindings.get(name);
		// The checks run in order (absent, not a context, not empty), and each throws before
		// anything is removed.
		if (!(obj instanceof ContextProvider))
			throw new NotContextException(name);
		ContextProvider sub = (ContextProvider)obj;
		// The subcontext's own lock is taken while this provider's lock is held.
		if (!sub.isEmpty())
			throw new ContextNotEmptyException(name);
		bindings.remove(name);
		// The subcontext is closed only after it has left the table.
		sub.close();
	}

	/**
	 * No resource is held, so close keeps all bindings.
	 */
	public void close() {
	}
}
