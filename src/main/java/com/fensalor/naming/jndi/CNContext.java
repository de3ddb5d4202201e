/*
 * Adapts a CosNaming naming context to the JNDI Context interface: string names are parsed into
 * Names, turned into CosNaming name components, and sent to the wrapped context, and each CORBA
 * user exception is mapped to its JNDI counterpart. Writes choose a branch by the bound object's
 * type: subcontexts are bound as contexts, CORBA and RMI objects as references, and other
 * Serializable values as serialized bytes. Reads go back through decode, which rebuilds contexts
 * or values before the object factories run. Each CNContext carries its ORB, a private copy of the
 * environment and its path from the root, and child contexts inherit all three.
 */
package com.fensalor.naming.jndi;

import com.fensalor.corba.ORBManager;
import com.fensalor.ejb.container.EJBLocalBeanProxy;
import com.fensalor.naming.ins.BoundObjectImpl;
import com.fensalor.naming.ins.CorbaLoc;
import com.fensalor.naming.ins.TransientNamingContext;
import com.fensalor.naming.ins.ext.BoundObjectHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.CannotProceedException;
import javax.naming.CommunicationException;
import javax.naming.CompositeName;
import javax.naming.ConfigurationException;
import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.Referenceable;
import javax.naming.spi.NamingManager;
import javax.naming.spi.ResolveResult;
import javax.rmi.CORBA.Stub;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;

/**
 * A JNDI context over a CosNaming naming context. CORBA objects are bound as they are, RMI-IIOP
 * objects through their stubs, and any other serializable value as its Java-serialized bytes in
 * a BoundObject (bind_value). Lookups give back contexts as CNContext, values deserialized, and
 * other objects as CORBA references for the caller to narrow.
 */
public class CNContext implements Context {

    /** Environment property that names the ORB to use. */
    public static final String ORB_PROPERTY = "java.naming.corba.orb";

    static final String DEFAULT_URL = "iiop://127.0.0.1:6888";

    /**
     * Shared by every instance; getNameParser hands out this same parser regardless of the name.
     */
    private static DefaultParser parser = new DefaultParser();

    /**
     * ORB used to connect RMI-IIOP stubs when binding and when deserializing values; child
     * contexts reuse it.
     */
    ORB orb;
    /**
     * Every CosNaming call of this context goes through this wrapper; contextOf and
     * destroySubcontext also reach into the wrapper of another CNContext.
     */
    NamingContextWrapper nc;
    /**
     * Private copy, so addToEnvironment on one context does not show in the caller's table or in
     * sibling contexts.
     */
    private Hashtable env;
    /**
     * Path of this context from the root, empty for a root; getNamespaceFor builds child paths
     * from it.
     */
    private String namespace;

    /**
     * A context over the given naming context, which may be a remote reference or an in-process
     * TransientNamingContext.
     */
    public CNContext(ORB orb, NamingContext ctx, Hashtable env) {
	this(orb, NamingContextWrapper.wrap(ctx), env, "");
    }

    CNContext(ORB orb, NamingContextWrapper nc, Hashtable env, String namespace) {
	this.orb = orb;
	this.nc = nc;
	// The clone is shallow: the property values themselves are shared with the caller's table.
	this.env = env == null ? new Hashtable() : (Hashtable) env.clone();
	this.namespace = namespace;
    }

    /**
     * Resolves an iiop:, iiopname:, corbaloc: or corbaname: URL to the root context of the
     * naming service it names; the name part of the URL is left as the remaining name.
     */
    public static ResolveResult create(String url, Hashtable env) throws NamingException {
	CorbaLoc loc;
	try {
	    // CorbaLoc rejects a malformed URL with IllegalArgumentException, which is reported to
	    // JNDI as an invalid name.
	    loc = new CorbaLoc(url);
	} catch (IllegalArgumentException ex) {
	    InvalidNameException ne = new InvalidNameException(ex.getMessage());
	    ne.setRootCause(ex);
	    throw ne;
	}
	ORB orb = getORB(url, env);
	NamingContextWrapper root;
	try {
	    // Only the location part is turned into an object reference; the name part is returned as
	    // the remaining name so the caller resolves it against the new root.
	    root = NamingContextWrapper.wrap(orb.string_to_object(loc.getLocation()));
	} catch (SystemException ex) {
	    throw communication(url, ex);
	}
	if (root == null)
	    throw new NameNotFoundException(url);
	String sn = loc.getStringName();
	// A URL without a name part gives an empty remaining name, so the result refers to the root
	// context itself.
	Name rest = parser.parse(sn == null ? "" : sn);
	return new ResolveResult(new CNContext(orb, root, env, ""), rest);
    }

    /**
     * The ORB named in the environment, or the client ORB of the URL's first address.
     */
    static ORB getORB(String url, Hashtable env) throws NamingException {
	// An ORB passed in the environment takes precedence, and the URL is then not used to pick one.
	ORB orb = env == null ? null : (ORB) env.get(ORB_PROPERTY);
	if (orb != null)
	    return orb;
	try {
	    orb = ORBManager.getORB(url);
	} catch (UnknownHostException ex) {
	    ConfigurationException ne = new ConfigurationException("Unknown host: " + url);
	    ne.setRootCause(ex);
	    throw ne;
	}
	if (orb == null)
	    throw new ConfigurationException("No iiop address in " + url);
	return orb;
    }

    //
    // Lookup
    //

    public Object lookup(String name) throws NamingException {
	return lookup(parser.parse(name));
    }

    public Object lookup(Name name) throws NamingException {
	// An empty name returns a fresh context over the same naming context and namespace, with its
	// own copy of the environment.
	if (name.isEmpty())
	    return new CNContext(orb, nc, env, namespace);
	org.omg.CORBA.Object obj;
	try {
	    // The whole name is sent in one resolve call, so the naming service, not this class, walks
	    // the intermediate contexts.
	    obj = nc.resolve(toNameComponents(name));
	} catch (NotFound ex) {
	    throw notFound(name, ex);
	} catch (CannotProceed ex) {
	    throw cannotProceed(name, ex);
	} catch (InvalidName ex) {
	    throw new InvalidNameException(name.toString());
	} catch (SystemException ex) {
	    throw communication(name.toString(), ex);
	}
	return decode(obj, name);
    }

    public Object lookupLink(String name) throws NamingException {
	return lookup(name);
    }

    public Object lookupLink(Name name) throws NamingException {
	return lookup(name);
    }

    /**
     * Turns a resolved reference into what a JNDI caller expects: a context, a deserialized
     * value, or the CORBA reference, each passed through the object factories.
     */
    private Object decode(org.omg.CORBA.Object obj, Name name) throws NamingException {
	Object result;
	try {
	    // When resolve hands back the implementation object itself, its held value is used
	    // directly without a round trip through bytes.
	    if (obj instanceof BoundObjectImpl) {
		BoundObjectImpl bo = (BoundObjectImpl) obj;
		result = bo.getValueObject();
		// a no-interface view's proxy is read back (readResolve) as the bean's local object
		if (result == null || result instanceof EJBLocalBeanProxy)
		    result = deserialize(bo.value(), orb);
	    } else if (obj instanceof TransientNamingContext) {
		result = new CNContext(orb, NamingContextWrapper.wrap(obj), env,
				       getNamespaceFor(name));
	    } else if (obj == null) {
		result = null;
	    } else if (obj._is_a(NamingContextHelper.id())) {
		result = new CNContext(orb, NamingContextWrapper.wrap(obj), env,
				       getNamespaceFor(name));
	    } else if (obj._is_a(BoundObjectHelper.id())) {
		result = deserialize(BoundObjectHelper.narrow(obj).value(), orb);
	    } else {
		result = obj;
	    }
	} catch (SystemException ex) {
	    throw communication(name.toString(), ex);
	}
	try {
	    // Every branch, including a null result, goes through the registered object factories,
	    // which may replace the result.
	    return NamingManager.getObjectInstance(result, name, this, env);
	} catch (NamingException ex) {
	    // NamingException and RuntimeException are rethrown unchanged; only other checked
	    // exceptions from a factory are wrapped.
	    throw ex;
	} catch (RuntimeException ex) {
	    throw ex;
	} catch (Exception ex) {
	    NamingException ne = new NamingException(name.toString());
	    ne.setRootCause(ex);
	    throw ne;
	}
    }

    //
    // Bind
    //

    public void bind(String name, Object obj) throws NamingException {
	bind(parser.parse(name), obj);
    }

    public void bind(Name name, Object obj) throws NamingException {
	doBind(name, obj, false);
    }

    public void rebind(String name, Object obj) throws NamingException {
	rebind(parser.parse(name), obj);
    }

    public void rebind(Name name, Object obj) throws NamingException {
	doBind(name, obj, true);
    }

    private void doBind(Name name, Object obj, boolean rebind) throws NamingException {
	if (name.isEmpty())
	    throw new InvalidNameException("Cannot bind empty name");
	NameComponent[] n = toNameComponents(name);
	// State factories run first; a Referenceable is then replaced by its Reference, which is
	// Serializable and so is stored by value in the last branch.
	obj = NamingManager.getStateToBind(obj, name, this, env);
	if (obj instanceof Referenceable)
	    obj = ((Referenceable) obj).getReference();
	try {
	    // Checked before the CORBA branch so that a JNDI context is bound as a CosNaming context,
	    // which keeps it walkable by later compound names.
	    if (obj instanceof CNContext) {
		NamingContext ctx = ((CNContext) obj).nc.nc;
		if (rebind)
		    nc.rebind_context(n, ctx);
		else
		    nc.bind_context(n, ctx);
	    } else if (obj instanceof org.omg.CORBA.Object || obj instanceof Remote) {
		org.omg.CORBA.Object ref = toCorbaObject(obj);
		if (rebind)
		    nc.rebind(n, ref);
		else
		    nc.bind(n, ref);
	    } else if (obj instanceof Serializable) {
		byte[] bytes = serialize(obj);
		// Both the live object and its bytes are passed on, so decode can later use the held
		// object or fall back to the bytes.
		if (rebind)
		    nc.rebind_value(n, obj, bytes);
		else
		    nc.bind_value(n, obj, bytes);
	    } else {
		// Reached for null as well, since null matches none of the instanceof tests.
		throw new IllegalArgumentException(
		    "Cannot bind object of " + (obj == null ? "null" : obj.getClass().getName()));
	    }
	} catch (AlreadyBound ex) {
	    NameAlreadyBoundException ne = new NameAlreadyBoundException(name.toString());
	    ne.setRootCause(ex);
	    throw ne;
	} catch (NotFound ex) {
	    throw notFound(name, ex);
	} catch (CannotProceed ex) {
	    throw cannotProceed(name, ex);
	} catch (InvalidName ex) {
	    throw new InvalidNameException(name.toString());
	} catch (SystemException ex) {
	    throw communication(name.toString(), ex);
	}
    }

    /**
     * An exported RMI-IIOP object is bound through its stub, connected to this context's ORB.
     */
    private org.omg.CORBA.Object toCorbaObject(Object obj) throws NamingException {
	if (obj instanceof org.omg.CORBA.Object)
	    return (org.omg.CORBA.Object) obj;
	Remote stub;
	try {
	    // toStub fails with RemoteException when the object was never exported, and that is
	    // reported as a NamingException.
	    stub = PortableRemoteObject.toStub((Remote) obj);
	} catch (RemoteException ex) {
	    NamingException ne = new NamingException("Object is not exported: " + obj);
	    ne.setRootCause(ex);
	    throw ne;
	}
	// Connecting attaches the stub to this context's ORB before it is handed to the naming
	// service.
	if (stub instanceof Stub) {
	    try {
		((Stub) stub).connect(orb);
	    } catch (RemoteException ex) {
		// already connected
	    }
	}
	// A stub that is not an IIOP stub cannot be bound as a CORBA reference.
	if (!(stub instanceof org.omg.CORBA.Object))
	    throw new IllegalArgumentException("Not an IIOP stub: " + stub.getClass().getName());
	return (org.omg.CORBA.Object) stub;
    }

    public void unbind(String name) throws NamingException {
	unbind(parser.parse(name));
    }

    public void unbind(Name name) throws NamingException {
	if (name.isEmpty())
	    throw new InvalidNameException("Cannot unbind empty name");
	try {
	    nc.unbind(toNameComponents(name));
	} catch (NotFound ex) {
	    throw notFound(name, ex);
	} catch (CannotProceed ex) {
	    throw cannotProceed(name, ex);
	} catch (InvalidName ex) {
	    throw new InvalidNameException(name.toString());
	} catch (SystemException ex) {
	    throw communication(name.toString(), ex);
	}
    }

    public void rename(String oldName, String newName) throws NamingException {
	rename(parser.parse(oldName), parser.parse(newName));
    }

    public void rename(Name oldName, Name newName) throws NamingException {
	if (oldName.isEmpty() || newName.isEmpty())
	    throw new InvalidNameException("Cannot rename empty name");
	// The new name is bound before the old one is removed, so if the bind fails, for example
	// because the new name is taken, the old binding is left in place.
	bind(newName, lookup(oldName));
	unbind(oldName);
    }

    //
    // List
    //

    public NamingEnumeration list(String name) throws NamingException {
	return list(parser.parse(name));
    }

    public NamingEnumeration list(Name name) throws NamingException {
	// An empty name lists this context; any other name must resolve to a CNContext, or
	// NotContextException is thrown.
	CNContext ctx = contextOf(name);
	List<NameClassPair> pairs = new ArrayList<NameClassPair>();
	for (org.omg.CosNaming.Binding b : ctx.listBindings()) {
	    // Only the last component's id is reported, which is the atom relative to the listed
	    // context.
	    String atom = b.binding_name[b.binding_name.length - 1].id;
	    // Bindings that are not contexts are all reported with the CORBA Object class name,
	    // whatever value they hold.
	    String className = b.binding_type == BindingType.ncontext
		? Context.class.getName() : org.omg.CORBA.Object.class.getName();
	    pairs.add(new NameClassPair(atom, className));
	}
	return new ListEnumeration(pairs);
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
	return listBindings(parser.parse(name));
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
	CNContext ctx = contextOf(name);
	List<NameClassPair> bindings = new ArrayList<NameClassPair>();
	for (org.omg.CosNaming.Binding b : ctx.listBindings()) {
	    String atom = b.binding_name[b.binding_name.length - 1].id;
	    // Each atom is looked up again in the listed context, so every entry is decoded exactly as
	    // a lookup would return it, factories included, at the cost of one resolve per binding.
	    bindings.add(new Binding(atom, ctx.lookup(atom)));
	}
	return new ListEnumeration(bindings);
    }

    private CNContext contextOf(Name name) throws NamingException {
	if (name.isEmpty())
	    return this;
	Object obj = lookup(name);
	if (!(obj instanceof CNContext))
	    throw new NotContextException(name.toString());
	return (CNContext) obj;
    }

    /**
     * All bindings of this context, read in chunks through the binding iterator.
     */
    private List<org.omg.CosNaming.Binding> listBindings() throws NamingException {
	List<org.omg.CosNaming.Binding> result = new ArrayList<org.omg.CosNaming.Binding>();
	try {
	    BindingListHolder bl = new BindingListHolder();
	    BindingIteratorHolder bi = new BindingIteratorHolder();
	    // The first chunk of up to 100 bindings comes back directly; any more are fetched through
	    // the iterator.
	    nc.list(100, bl, bi);
	    for (int i = 0; i < bl.value.length; i++)
		result.add(bl.value[i]);
	    if (bi.value != null) {
		// next_n returns false once the iterator is exhausted, and the holder is refilled on each
		// call.
		while (bi.value.next_n(100, bl)) {
		    for (int i = 0; i < bl.value.length; i++)
			result.add(bl.value[i]);
		}
		// The iterator is a server-side object, destroyed once every chunk has been read.
		bi.value.destroy();
	    }
	} catch (SystemException ex) {
	    // Failures are reported under this context's own path, since no child name is involved.
	    throw communication(namespace, ex);
	}
	return result;
    }

    //
    // Subcontexts
    //

    public Context createSubcontext(String name) throws NamingException {
	return createSubcontext(parser.parse(name));
    }

    public Context createSubcontext(Name name) throws NamingException {
	if (name.isEmpty())
	    throw new InvalidNameException("Cannot create subcontext with empty name");
	try {
	    // bind_new_context creates and binds the context in one call; the new CNContext's path is
	    // this path plus the given name.
	    NamingContext ctx = nc.bind_new_context(toNameComponents(name));
	    return new CNContext(orb, NamingContextWrapper.wrap(ctx), env, getNamespaceFor(name));
	} catch (AlreadyBound ex) {
	    NameAlreadyBoundException ne = new NameAlreadyBoundException(name.toString());
	    ne.setRootCause(ex);
	    throw ne;
	} catch (NotFound ex) {
	    throw notFound(name, ex);
	} catch (CannotProceed ex) {
	    throw cannotProceed(name, ex);
	} catch (InvalidName ex) {
	    throw new InvalidNameException(name.toString());
	} catch (SystemException ex) {
	    throw communication(name.toString(), ex);
	}
    }

    public void destroySubcontext(String name) throws NamingException {
	destroySubcontext(parser.parse(name));
    }

    public void destroySubcontext(Name name) throws NamingException {
	if (name.isEmpty())
	    throw new InvalidNameException("Cannot destroy subcontext with empty name");
	CNContext ctx = contextOf(name);
	try {
	    // The context is destroyed before its name is removed; a NotEmpty failure leaves both the
	    // context and its binding in place.
	    ctx.nc.destroy();
	} catch (NotEmpty ex) {
	    ContextNotEmptyException ne = new ContextNotEmptyException(name.toString());
	    ne.setRootCause(ex);
	    throw ne;
	} catch (SystemException ex) {
	    throw communication(name.toString(), ex);
	}
	// Destroying a CosNaming context does not remove its binding from the parent, so the name is
	// unbound afterwards.
	unbind(name);
    }

    //
    // Names and environment
    //

    public NameParser getNameParser(String name) throws NamingException {
	return parser;
    }

    public NameParser getNameParser(Name name) throws NamingException {
	return parser;
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
	// The prefix is cloned first, so the caller's prefix Name is not changed by addAll.
	return ((Name) prefix.clone()).addAll(name);
    }

    public String composeName(String name, String prefix) throws NamingException {
	// For example, prefix "a" and name "b/c" yield "a/b/c".
	Name n = new CompositeName(prefix);
	n.addAll(new CompositeName(name));
	return n.toString();
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
	return env.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
	return env.remove(propName);
    }

    public Hashtable getEnvironment() throws NamingException {
	// Callers get a copy, so changes to it do not reach this context.
	return (Hashtable) env.clone();
    }

    public String getNameInNamespace() throws NamingException {
	return namespace;
    }

    public void close() throws NamingException {
    }

    private String getNamespaceFor(Name name) {
	// For example, namespace "" with a name whose string form is "a" gives "a", and namespace "a"
	// with a name whose string form is "b/c" gives "a/b/c".
	return namespace.length() == 0 ? name.toString() : namespace + "/" + name.toString();
    }

    private static NameComponent[] toNameComponents(Name name) {
	// Each JNDI component becomes one NameComponent with that component as its id and an empty
	// kind, so ["x","y"] becomes two components with ids "x" and "y".
	NameComponent[] n = new NameComponent[name.size()];
	for (int i = 0; i < n.length; i++)
	    n[i] = new NameComponent(name.get(i), "");
	return n;
    }

    //
    // Values
    //

    static byte[] serialize(Object obj) throws NamingException {
	try {
	    ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    ObjectOutputStream out = new ObjectOutputStream(bout);
	    out.writeObject(obj);
	    // Closing flushes the object stream's buffered block data; without it toByteArray could
	    // return incomplete bytes.
	    out.close();
	    return bout.toByteArray();
	} catch (IOException ex) {
	    NamingException ne = new NamingException("Cannot serialize " + obj.getClass().getName());
	    ne.setRootCause(ex);
	    throw ne;
	}
    }

    static Object deserialize(byte[] bytes, ORB orb) throws NamingException {
	try {
	    // A plain ObjectInputStream would neither search the context class loader nor connect
	    // stubs in the value.
	    ObjectInputStream in = new ValueInputStream(new ByteArrayInputStream(bytes), orb);
	    try {
		return in.readObject();
	    } finally {
		in.close();
	    }
	} catch (Exception ex) {
	    NamingException ne = new NamingException("Cannot deserialize bound value");
	    ne.setRootCause(ex);
	    throw ne;
	}
    }

    /**
     * Resolves classes through the thread's context class loader first, and connects the RMI-IIOP
     * stubs of the value (e.g. a remote data source's) to this context's ORB.
     */
    private static class ValueInputStream extends ObjectInputStream {
	private final ORB orb;

	ValueInputStream(InputStream in, ORB orb) throws IOException {
	    super(in);
	    this.orb = orb;
	    // Without this call the stream would never invoke resolveObject.
	    enableResolveObject(true);
	}

	protected Object resolveObject(Object obj) {
	    if (obj instanceof Stub) {
		try {
		    ((Stub) obj).connect(orb);
		} catch (RemoteException ex) {
		    // already connected
		}
	    }
	    return obj;
	}

	protected Class resolveClass(ObjectStreamClass desc)
	    throws IOException, ClassNotFoundException {
	    // Classes known only to the caller's context class loader can still be read; if that
	    // loader is missing or lacks the class, the default resolution is used.
	    ClassLoader loader = Thread.currentThread().getContextClassLoader();
	    if (loader != null) {
		try {
		    return Class.forName(desc.getName(), false, loader);
		} catch (ClassNotFoundException ex) {
		    // fall back to the default resolution
		}
	    }
	    return super.resolveClass(desc);
	}
    }

    //
    // Exceptions
    //

    private NameNotFoundException notFound(Name name, NotFound ex) {
	// Reports the full path from the root, whereas the other mappings report only the name
	// relative to this context.
	NameNotFoundException ne = new NameNotFoundException(getNamespaceFor(name));
	ne.setRootCause(ex);
	return ne;
    }

    private CannotProceedException cannotProceed(Name name, CannotProceed ex) {
	CannotProceedException ne = new CannotProceedException(name.toString());
	ne.setRootCause(ex);
	return ne;
    }

    private static CommunicationException communication(String name, SystemException ex) {
	CommunicationException ne = new CommunicationException(name);
	ne.setRootCause(ex);
	return ne;
    }

    /**
     * Iterates a list that is fixed when the enumeration is created; Binding extends
     * NameClassPair, so the same class serves both list and listBindings.
     */
    private static class ListEnumeration implements NamingEnumeration {
	private List<NameClassPair> items;
	/**
	 * Index of the next item to return; it starts at zero.
	 */
	private int next;

	ListEnumeration(List<NameClassPair> items) {
	    this.items = items;
	}

	public boolean hasMore() {
	    return next < items.size();
	}

	public boolean hasMoreElements() {
	    return hasMore();
	}

	/**
	 * Past the end both next and nextElement throw NoSuchElementException rather than a
	 * NamingException.
	 */
	public Object next() throws NamingException {
	    if (!hasMore())
		throw new NoSuchElementException();
	    return items.get(next++);
	}

	public Object nextElement() {
	    if (!hasMore())
		throw new NoSuchElementException();
	    return items.get(next++);
	}

	/**
	 * Nothing to release, since all items are already in memory.
	 */
	public void close() {
	}
    }
}
