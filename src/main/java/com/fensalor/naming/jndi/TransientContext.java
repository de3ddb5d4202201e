/*
 * Implements the JNDI Context interface over a ContextProvider backend that stores one level of
 * atomic names. Each public operation parses string names with the shared DefaultParser and walks
 * multi-component names through resolveName, one component at a time. Each intermediate value is
 * decoded, and a nested provider becomes a child TransientContext whose namespace extends this
 * one. When the walk meets a foreign Context it throws CannotProceedException, and every operation
 * catches that and repeats itself on NamingManager's continuation context. Values pass through
 * encodeObject before storage and through decodeObject on the way out. The environment table is
 * copied before every change.
 */
package com.fensalor.naming.jndi;

import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.Referenceable;
import javax.naming.spi.NamingManager;

/**
 * A transient context that implements the JNDI Context interface. It gets all
 * of its information from a delegate naming backend context.
 */

public class TransientContext implements Context {
	
	/**
	 * Full name of this context. The empty string marks the root, and getNamespaceFor joins the
	 * two parts with "/".
	 */
	protected String namespace;
	
	protected ContextProvider backend;
	
	/**
	 * Replaced by a fresh clone before each change instead of being edited in place. Tables
	 * already handed out, for example through CannotProceedException.setEnvironment, therefore
	 * keep their contents.
	 */
	protected Hashtable env;
	
	/**
	 * Shared by every instance and returned by both getNameParser overloads, whatever name is
	 * passed.
	 */
	protected static DefaultParser parser = new DefaultParser();
	
	public TransientContext(String namespace,
	                        ContextProvider backend,
	                        Hashtable env) {
		this.namespace = namespace;
		this.backend = backend;
		// Cloned so that later changes to the caller's table do not reach this context.
		this.env = env == null ? null : (Hashtable) env.clone();
	}
	
	/**
	 * An empty name returns this context itself, because resolveName returns early on empty input.
	 */
	public Object lookup(Name name) throws NamingException {
		try {
			return resolveName(name);
		} catch (CannotProceedException ex) {
			return NamingManager.getContinuationContext(ex).
			    lookup(ex.getRemainingName());
		}
	}
	
	public Object lookup(String name) throws NamingException {
		return lookup(parser.parse(name));
	}
	
	public void bind(Name name, Object value) throws NamingException {
		// An empty name has no last atom to bind under, so it is rejected before any backend call.
		if (name.isEmpty())
			throw new InvalidNameException("Cannot bind empty name");
		try {
			// With createParent set, missing intermediates are created. Binding "a/b/c" when "a"
			// is absent creates "a", then "b" inside it, and returns the context for "b". The
			// value is then bound there as "c".
			TransientContext ctx = resolveNameToParentContext(name, true);
			Name suffix = getLastAtom(name);
			// Encoding runs on the parent context ctx, not on this, so state factories see the
			// context that will actually hold the binding, with the single-atom name.
			ctx.backend.bind(suffix.toString(), ctx.encodeObject(value, suffix));
		} catch (CannotProceedException ex) {
			NamingManager.getContinuationContext(ex).
			    bind(ex.getRemainingName(), value);
		}
	}
	
	public void bind(String name, Object value) throws NamingException {
		bind(parser.parse(name), value);
	}
	
	public void rebind(Name name, Object value) throws NamingException {
		if (name.isEmpty())
			throw new InvalidNameException("Cannot rebind empty name");
		try {
			TransientContext ctx = resolveNameToParentContext(name, true);
			Name suffix = getLastAtom(name);
			ctx.backend.rebind(suffix.toString(), ctx.encodeObject(value, suffix));
		} catch (CannotProceedException ex) {
			NamingManager.getContinuationContext(ex).
			    rebind(ex.getRemainingName(), value);
		}
	}
	
	public void rebind(String name, Object value) throws NamingException {
		rebind(parser.parse(name), value);
	}
	
	public void unbind(Name name) throws NamingException {
		if (name.isEmpty())
			throw new InvalidNameException("Cannot unbind empty name");
		try {
			// createParent is false here, so a missing intermediate raises NameNotFoundException
			// instead of being created.
			TransientContext ctx = resolveNameToParentContext(name, false);
			Name suffix = getLastAtom(name);
			ctx.backend.unbind(suffix.toString());
		} catch (CannotProceedException ex) {
			NamingManager.getContinuationContext(ex).
			    unbind(ex.getRemainingName());
		}
	}
	
	public void unbind(String name) throws NamingException {
		unbind(parser.parse(name));
	}
	
	public void rename(Name oldName, Name newName) throws NamingException {
		if (oldName.isEmpty() || newName.isEmpty())
			throw new InvalidNameException("Cannot rename empty name");
		// Rename is a lookup, a bind and then an unbind. If the bind throws, the unbind is never
		// reached and the old binding remains. The looked-up value is decoded and then re-encoded
		// by bind.
		bind(newName, lookup(oldName));
		unbind(oldName);
	}
	
	public void rename(String oldName, String newName) throws NamingException {
		rename(parser.parse(oldName), parser.parse(newName));
	}
	
	public NamingEnumeration list(Name name) throws NamingException {
		try {
			TransientContext ctx = resolveNameToContext(name);
			// Resolving to a context first means listing a plain object fails with
			// NotContextException. The enumerator walks the backend's array directly.
			return new NameClassPairEnumerator(ctx.backend.list());
		} catch (CannotProceedException ex) {
			return NamingManager.getContinuationContext(ex).
			    list(ex.getRemainingName());
		}
	}
	
	public NamingEnumeration list(String name) throws NamingException {
		return list(parser.parse(name));
	}
	
	public NamingEnumeration listBindings(Name name) throws NamingException {
		try {
			TransientContext ctx = resolveNameToContext(name);
			// Only names are fetched now. Each value is looked up when the enumerator reaches it.
			return new BindingEnumerator(ctx, ctx.backend.list());
		} catch (CannotProceedException ex) {
			return NamingManager.getContinuationContext(ex).
			    listBindings(ex.getRemainingName());
		}
	}
	
	public NamingEnumeration listBindings(String name) throws NamingException {
		return listBindings(parser.parse(name));
	}
	
	public void destroySubcontext(Name name) throws NamingException {
		if (name.isEmpty())
			throw new InvalidNameException("Cannot destroy subcontext with empty name");
		try {
			TransientContext ctx = resolveNameToParentContext(name, false);
			Name suffix = getLastAtom(name);
			ctx.backend.destroySubcontext(suffix.toString());
		} catch (CannotProceedException ex) {
			NamingManager.getContinuationContext(ex).
			    destroySubcontext(ex.getRemainingName());
		}
	}
	
	public void destroySubcontext(String name) throws NamingException {
		destroySubcontext(parser.parse(name));
	}
	
	public Context createSubcontext(Name name) throws NamingException {
		if (name.isEmpty())
			throw new InvalidNameException("Cannot create subcontext with empty name");
		try {
			TransientContext ctx = resolveNameToParentContext(name, true);
			Name suffix = getLastAtom(name);
			// The cast relies on decoding turning the backend result into a TransientContext, as
			// decodeObject does for a ContextProvider.
			Object backendCtx = ctx.backend.createSubcontext(suffix.toString());
			// The last atom extends the parent context's namespace for the
			// returned context.
			return (TransientContext) ctx.decodeObject(backendCtx, suffix);
		} catch (CannotProceedException ex) {
			return NamingManager.getContinuationContext(ex).
			    createSubcontext(ex.getRemainingName());
		}
	}
	
	public Context createSubcontext(String name) throws NamingException {
		return createSubcontext(parser.parse(name));
	}
	
	public Object lookupLink(Name name) throws NamingException {
		try {
			// Resolves exactly as lookup does; there is no separate link handling.
			return resolveName(name);
		} catch (CannotProceedException ex) {
			return NamingManager.getContinuationContext(ex).
			    lookupLink(ex.getRemainingName());
		}
	}
	
	public Object lookupLink(String name) throws NamingException {
		return lookupLink(parser.parse(name));
	}
	
	public NameParser getNameParser(Name name) throws NamingException {
		return parser;
	}
	
	public NameParser getNameParser(String name) throws NamingException {
		return parser;
	}
	
	public Name composeName(Name name, Name prefix) throws NamingException {
		// The prefix is cloned so the caller's Name is not changed. For example, prefix "a" and
		// name "b/c" give "a/b/c".
		return ((Name) prefix.clone()).addAll(name);
	}
	
	public String composeName(String name, String prefix) throws NamingException {
		Name n = new CompositeName(prefix);
		n.addAll(new CompositeName(name));
		return n.toString();
	}
	
	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		// Created lazily, with the same initial capacity and load factor the clone path would
		// otherwise copy.
		if (env == null)
			env = new Hashtable(7, 0.75f);
		else
			env = (Hashtable) env.clone();
		return env.put(propName, propVal);
	}
	
	public Object removeFromEnvironment(String propName) throws NamingException {
		// A copy is made only when the key is present. Otherwise null is returned and the table is
		// left as it is.
		if (env != null && env.get(propName) != null) {
			env = (Hashtable) env.clone();
			return env.remove(propName);
		} else {
			return null;
		}
	}
	
	public Hashtable getEnvironment() throws NamingException {
		// Always returns a copy: an empty table when none was set, so callers cannot change this
		// context's environment.
		return env == null ? new Hashtable() : (Hashtable) env.clone();
	}
	
	public String getNameInNamespace() throws NamingException {
		return namespace;
	}
	
	protected String getNamespaceFor(Name name) {
		// Namespace "" with name "a" gives "a", and namespace "x" with name "a/b" gives "x/a/b".
		return namespace.length() == 0 ? name.toString() : namespace + "/" + name.toString();
	}
	
	public void close() throws NamingException {
		if (backend != null) {
			backend.close();
			// Clearing the field makes a second close do nothing.
			backend = null;
		}
	}

	protected Object encodeObject(Object value, Name name) throws NamingException {
		// State factories run first. A Referenceable result is then stored as its Reference, and a
		// TransientContext as its backend provider, so the backend never holds the JNDI wrapper
		// itself.
		value = NamingManager.getStateToBind(value, name, this, env);
		if (value instanceof Referenceable)
			value = ((Referenceable) value).getReference();
		else if (value instanceof TransientContext)
			value = ((TransientContext) value).backend;
		return value;
	}
	
	protected Object decodeObject(Object backendObj, Name name) throws NamingException {
		try {
			// NamingException and RuntimeException are rethrown unchanged. Any other checked
			// exception from an object factory is wrapped as the root cause of a new
			// NamingException.
			backendObj = NamingManager.getObjectInstance(backendObj, name, this, env);
		} catch (NamingException ex) {
			throw ex;
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			NamingException ne = new NamingException();
			ne.setRootCause(ex);
			throw ne;
		}
		// A provider left undecoded by the factories becomes a child context. Its namespace is
		// this namespace extended by the name resolved so far.
		if (backendObj instanceof ContextProvider) {
			backendObj = new TransientContext(getNamespaceFor(name), 
					(ContextProvider) backendObj, env);
		}
		return backendObj;
	}	
	
	// stopAtParent returns the context holding the last component;
	// createParent creates missing intermediate contexts on the way.
	private Object resolveName(Name name, boolean stopAtParent, boolean createParent) throws NamingException {
		if (name.isEmpty())
			return this;

		String suffix;
		// nameFinished grows and nameRemaining shrinks by one component per step. Together they
		// always make up the full name, which the exceptions below report.
		Name nameFinished = new CompositeName();
		Name nameRemaining = (Name) name.clone();
		TransientContext ctx = this;
		Object result = null;
		int i = 0;
		while (i < name.size()) {
			suffix = name.get(i++);
			// The check comes before the lookup, so the last atom is never looked up. A
			// single-atom name returns this context without any backend call.
			if (stopAtParent && i == name.size())
				return ctx;
			try {
				result = ctx.backend.lookup(suffix);
				nameFinished.add(suffix);
				nameRemaining.remove(0);
			} catch (NameNotFoundException ex) {
				if (createParent) {
					result = ctx.backend.createSubcontext(suffix);
					nameFinished.add(suffix);
					nameRemaining.remove(0);
				} else {
					// For "a/b" with "a" absent, the exception carries an empty resolved name,
					// this context as the resolved object and "a/b" as the remaining name.
					NameNotFoundException ex2 =
					    new NameNotFoundException(getNamespaceFor(name));
					ex2.setResolvedName(nameFinished);
					ex2.setResolvedObj(ctx);
					ex2.setRemainingName(nameRemaining);
					throw ex2;
				}
			}
			// Only intermediate components are decoded and checked here; the final component is
			// decoded once, after the loop.
			if (i < name.size()) {
				result = decodeObject(result, nameFinished);
				if (result instanceof TransientContext) {
					ctx = (TransientContext) result;
				} else if (result instanceof Context) {
					CannotProceedException ex;
					ex = new CannotProceedException();
					ex.setAltName(nameFinished);
					ex.setAltNameCtx(this);
					ex.setEnvironment(this.env);
					ex.setResolvedName(nameFinished);
					ex.setResolvedObj(result);
					ex.setRemainingName(nameRemaining);
					throw ex;
				} else {
					NotContextException ex =
							new NotContextException(getNamespaceFor(nameFinished));
					ex.setResolvedName(nameFinished);
					ex.setResolvedObj(ctx);
					ex.setRemainingName(nameRemaining);
				    throw ex;
				}
			}
		}
		// A null backend value for the final atom yields this context rather than null.
		if (result == null)
			return this;
		return decodeObject(result, nameFinished);
	}
	
	private Object resolveName(Name name)
	    throws NamingException {
		return resolveName(name, false, false);
	}
	
	private TransientContext resolveNameToContext(Name name)
	    throws NamingException {
		try {
			return (TransientContext) resolveName(name, false, false);
		} catch (ClassCastException ex) {
			// Turns the cast failure into a naming error. Listing a name bound to a plain object,
			// for example, reports NotContextException with that name.
			throw new NotContextException(name.toString());
		}
	}
	
	private TransientContext resolveNameToParentContext(Name name, boolean createParent)
	    throws NamingException {
		// With stopAtParent set, every return path yields a TransientContext: either this for an
		// empty name or the loop's ctx. This cast therefore needs no guard.
		return (TransientContext) resolveName(name, true, createParent);
	}
	
	private Name getLastAtom(Name name) throws NamingException {
		try {
			// getSuffix(size - 1) returns the last component as a one-element Name. For an empty
			// name the index is -1 and the catch returns an empty parsed name.
			return name.getSuffix(name.size() - 1);
		} catch (ArrayIndexOutOfBoundsException ex) {
			return parser.parse("");
		}
	}
	
	/**
	 * Walks the backend's array by index. The array is not copied and close does nothing.
	 */
	private static class NameClassPairEnumerator
	    implements NamingEnumeration {

		private NameClassPair[] pairs;
		private int next;

		NameClassPairEnumerator(NameClassPair[] pairs) {
			this.pairs = pairs;
			this.next = 0;
		}

		public boolean hasMore() {
			return next < pairs.length;
		}

		public boolean hasMoreElements() {
			return hasMore();
		}

		public Object next() throws NamingException {
			if (!hasMore())
				throw new NoSuchElementException();
			return pairs[next++];
		}

		/**
		 * next throws no checked exception in practice, so this catch only satisfies its
		 * signature. Past the end, NoSuchElementException comes straight from next.
		 */
		public Object nextElement() {
			try {
				return next();
			} catch (NamingException ex) {
				throw new NoSuchElementException();
			}
		}

		public void close() {}
	}

	private static class BindingEnumerator
	    implements NamingEnumeration {

		private TransientContext ctx;
		private NameClassPair[] pairs;
		private int next;

		BindingEnumerator(TransientContext ctx, NameClassPair[] pairs) {
			this.ctx = ctx;
			this.pairs = pairs;
			this.next = 0;
		}

		public boolean hasMore() {
			return next < pairs.length;
		}

		public boolean hasMoreElements() {
			return hasMore();
		}

		public Object next() throws NamingException {
			if (!hasMore())
				throw new NoSuchElementException();
			String name = pairs[next++].getName();
			// The lookup runs on the listed context with the single name, so values are decoded at
			// iteration time. A name unbound since the list was taken makes next throw
			// NameNotFoundException, and nextElement reports it as NoSuchElementException.
			Object value = ctx.lookup(name);
			return new Binding(name, value);
		}

		public Object nextElement() {
			try {
				return next();
			} catch (NamingException ex) {
				throw new NoSuchElementException();
			}
		}

		public void close() {}
	}
}
