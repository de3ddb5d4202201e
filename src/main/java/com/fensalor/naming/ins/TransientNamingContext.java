package com.fensalor.naming.ins;

import com.fensalor.naming.ins.ext.JNamingContext;
import com.fensalor.naming.ins.ext.JNamingContextPOATie;
import com.fensalor.util.Utils;

import java.io.Serializable;
import java.util.Map;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.UNKNOWN;
import org.omg.CosNaming.Binding;
import org.omg.CosNaming.BindingIteratorHelper;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.BindingType;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextExtPackage.InvalidAddress;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;
import org.omg.CosNaming.NamingContextPackage.NotFoundReason;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

public class TransientNamingContext extends LocalObject implements JNamingContext
{
    protected ContextManager	ctxmgr;
    protected POA		poa;
    protected Servant		servant;
    protected NamingContext	ncRef;
    protected String		namespace;
    protected Map<BindingKey, BindingValue> bindings = Utils.newMap();

    public TransientNamingContext(ContextManager ctxmgr, POA poa) {
	this.ctxmgr = ctxmgr;
	this.poa = poa;
	servant = new JNamingContextPOATie(this);
    }

    public NamingContext getRef() {
	// The reference is created lazily and cached until setNamespace or destroy clears it.
	if (ncRef == null)
	    ncRef = ctxmgr.createRef(this);
	return ncRef;
    }

    public Servant getServant() {
	return servant;
    }

    public String getNamespace() {
	return namespace;
    }

    /**
     * Sets the namespace to this transient naming context.
     */
    public synchronized void setNamespace(String namespace) {
	// Changing the namespace drops the cached reference, so the next getRef() asks ctxmgr for a
	// fresh one. A non-null namespace registers this context with ctxmgr and null removes it.
	this.namespace = namespace;
	ncRef = null;
	if (namespace != null)
	    ctxmgr.addContext(this);
	else
	    ctxmgr.removeContext(this);
	// If any of the bindings are transient naming contexts,
	// update their namespaces as well.
	for (BindingValue value: bindings.values()) {
	    // Only locally held child contexts follow the parent. A child bound as "b" under namespace
	    // "a" becomes "a/b", and under namespace "" it becomes just "b". Clearing the parent
	    // clears the whole subtree.
	    if (value.bt != BindingType.ncontext || !(value.objRef instanceof
				TransientNamingContext)) continue;
	    // If the binding name cannot be turned into a string, that child keeps its old namespace
	    // and the loop goes on.
	    try {
		TransientNamingContext nc = (TransientNamingContext)
						    value.objRef;
		if (namespace == null) {
		    nc.setNamespace(null);
		} else {
		    String name = NamingUtils.to_string(value.name);
		    if (namespace.length() > 0) name = namespace + '/' + name;
		    nc.setNamespace(name);
		}
	    } catch (InvalidName e) {
	    }
	}
    }

    /**
     * Binds a name to an object in the context.
     * @param  name       A Name object indicating the name to bind.
     * @param  obj        An object reference for the object being bound.
     * @throws NotFound
     * @throws CannotProceed
     * @throws InvalidName
     * @throws AlreadyBound
     */
    public void bind(NameComponent name[], org.omg.CORBA.Object obj)
				throws
				NotFound, CannotProceed, InvalidName,
				AlreadyBound {
	if (obj == null)
	    throw new BAD_PARAM("The object cannot be null");
	internalBind(name, obj, BindingType.nobject, false);
    }

    /**
     * Binds a name to an object in the context.
     * @param  name       A Name object indicating the name to bind.
     * @param  nc         The name context to be bound.
     * @throws NotFound
     * @throws CannotProceed
     * @throws InvalidName
     * @throws AlreadyBound
     */
    public void bind_context(NameComponent[] name, NamingContext nc)
				throws
				NotFound, CannotProceed, InvalidName,
				AlreadyBound {
	if (nc == null)
	    throw new BAD_PARAM("The naming context cannot be null");
	internalBind(name, nc, BindingType.ncontext, false);
    }

    /**
     * Binds a name to an object in the context.
     * @param  name       A Name object indicating the name to bind.
     * @param  value      The data value to be bound.
     * @throws NotFound
     * @throws CannotProceed
     * @throws InvalidName
     * @throws AlreadyBound
     */
    public void bind_value(NameComponent[] name, byte[] value)
				throws
				NotFound, CannotProceed, InvalidName,
				AlreadyBound {
	// Bound through the byte form only, with no local value object.
	local_bind_value(name, null, value);
    }

    public void local_bind_value(NameComponent[] name, Object objectValue,
				 byte[] value)
				throws
				NotFound, CannotProceed, InvalidName,
				AlreadyBound {
	if (value == null)
	    throw new BAD_PARAM("The value cannot be null");
	BoundObjectImpl boundObj = new BoundObjectImpl(objectValue, value);
	internalBind(name, boundObj, BindingType.nobject, false);
    }

    /**
     * Binds a name to an object in the context, even if the
     * name is already bound in the context.
     * @param  name       A Name object indicating the name to bind.
     * @param  obj        An object reference for the object being bound.
     * @throws NotFound
     * @throws CannotProceed
     * @throws InvalidName
     */
    public void rebind(NameComponent[] name, org.omg.CORBA.Object obj)
					    throws
					    NotFound, CannotProceed, InvalidName {
	if (obj == null)
	    throw new BAD_PARAM("The object cannot be null");
	try {
	    internalBind(name, obj, BindingType.nobject, true);
	} catch (AlreadyBound e) {
	    // With rebind true, doBind never returns false, so AlreadyBound is not expected here and
	    // is reported as INTERNAL.
	    throw new INTERNAL();
	}
    }

    /**
     * Binds a name to an object in the context, even if the
     * name is already bound in the context.
     * @param  name       A Name object indicating the name to bind.
     * @param  nc         The name context to be bound.
     * @throws NotFound
     * @throws CannotProceed
     * @throws InvalidName
     */
    public void rebind_context(NameComponent name[], NamingContext nc)
					    throws
					    NotFound, CannotProceed, InvalidName {
	if (nc == null)
	    throw new BAD_PARAM("The naming context cannot be null");
	try {
	    internalBind(name, nc, BindingType.ncontext, true);
	} catch (AlreadyBound e) {
	    throw new INTERNAL();
	}
    }

    /**
     * Binds a name to an object in the context, even if the
     * name is already bound in the context.
     * @param  name       A Name object indicating the name to bind.
     * @param  value      The data value to be bound.
     * @throws NotFound
     * @throws CannotProceed
     * @throws InvalidName
     */
    public void rebind_value(NameComponent[] name, byte[] value)
				    throws
				    NotFound, CannotProceed, InvalidName {
	    local_rebind_value(name, null, value);
    }

    public void local_rebind_value(NameComponent[] name, Object objectValue,
				    byte[] value)
				    throws
				    NotFound, CannotProceed, InvalidName {
	if (value == null)
	    throw new BAD_PARAM("The value cannot be null");
	try {
	    BoundObjectImpl boundObj = new BoundObjectImpl(objectValue, value);
	    internalBind(name, boundObj, BindingType.nobject, true);
	} catch (AlreadyBound e) {
	    throw new INTERNAL();
	}
    }

    protected void internalBind(NameComponent[] name, org.omg.CORBA.Object obj,
				BindingType bt, boolean rebind)
					throws
					NotFound, CannotProceed,
					InvalidName, AlreadyBound {
	// A name with several components creates any missing intermediate contexts (ncreate is true).
	// Binding "a/b/c" in an empty context therefore creates "a" and "a/b" first.
	if (name.length == 0)
	    throw new InvalidName();
	if (name.length == 1) {
	    // A single empty component is rejected because doResolve maps it to this context itself.
	    // Binding under it would replace nothing real.
	    if (name[0].id.length() == 0 && name[0].kind.length() == 0)
		throw new InvalidName();
	    if (!doBind(name[0], obj, bt, rebind))
		throw new AlreadyBound();
	} else {
	    NamingContext nc = resolveFirstAsContext(name, true);
	    NameComponent[] n = new NameComponent[name.length - 1];
	    System.arraycopy(name, 1, n, 0, name.length - 1);
	    // Prefer to invoke the internalBind of the target naming context.
	    if (nc instanceof TransientNamingContext)
		((TransientNamingContext) nc).internalBind(n, obj, bt, rebind);
	    else
		switch (bt.value()) {
		    case BindingType._nobject:
			if (rebind)
			    nc.rebind(n, obj);
			else
			    nc.bind(n, obj);
			break;
		    case BindingType._ncontext:
			if (rebind)
			    nc.rebind_context(n, (NamingContext) obj);
			else
			    nc.bind_context(n, (NamingContext) obj);
			break;
		    default:
			throw new INTERNAL();
		}
	}
    }

    /**
     * Binds a name to an object in current context.
     */
    protected synchronized boolean doBind(NameComponent name,
					  org.omg.CORBA.Object obj,
					  BindingType bt, boolean rebind)
						throws NotFound, InvalidName {
	NameComponent[] n = {name};
	BindingValue value = doResolve(name);
	if (value != null) {
	    if (!rebind)
		return false;
	    if (value.bt.value() == BindingType._nobject) {
		    if (bt.value() == BindingType._ncontext)
			throw new NotFound(NotFoundReason.not_context, n);
	    } else {
		    if (bt.value() == BindingType._nobject)
			throw new NotFound(NotFoundReason.not_object, n);
	    }
	    doUnbind(name);
	}
	// Set namespace to the target context.
	if (bt.value() == BindingType._ncontext) {
	    TransientNamingContext nc = null;
	    // A context registered with ctxmgr is stored as its local object rather than as the
	    // reference passed in. Later walks then stay local and namespace updates reach it.
	    if (obj instanceof TransientNamingContext)
		nc = (TransientNamingContext) obj;
	    else
		nc = ctxmgr.getContext(obj);
	    if (nc != null) {
		// The child gets a namespace only when this context has one. Under namespace "x", binding
		// "y" gives the child "x/y".
		if (namespace != null) {
		    String ns = NamingUtils.to_string(n);
		    if (namespace.length() > 0) ns = namespace + '/' + ns;
		    nc.setNamespace(ns);
		}
		obj = nc;
	    }
	}
	BindingKey key = new BindingKey(name);
	value = new BindingValue(n, obj, bt);
	bindings.put(key, value);
	return true;
    }

    public org.omg.CORBA.Object resolve(NameComponent[] n) throws
		NotFound, CannotProceed, InvalidName {
	org.omg.CORBA.Object obj = local_resolve(n);
	if (obj instanceof TransientNamingContext)
	    obj = ((TransientNamingContext) obj).getRef();
	else if (obj instanceof BoundObjectImpl) {
	    BoundObjectImpl boundObj = (BoundObjectImpl) obj;
	    Object o = boundObj.getValueObject();
	    // A bound value is only handed out when it has byte data, a null object or a Serializable
	    // object. Anything else is reported as missing.
	    if (boundObj.value() != null || o == null || o instanceof Serializable)
		obj = boundObj.getRef(poa);
	    else
		throw new NotFound(NotFoundReason.missing_node, n);
	}
	return obj;
    }

    /**
     * Returns the stored object unchanged, which may be a TransientNamingContext or a
     * BoundObjectImpl rather than a CORBA reference. resolve() does the conversion.
     */
    public org.omg.CORBA.Object local_resolve(NameComponent[] n) throws
		NotFound, CannotProceed, InvalidName {
	if (n.length == 0)
	    throw new InvalidName();
	if (n.length == 1) {
	    BindingValue value = doResolve(n[0]);
	    if (value == null)
		throw new NotFound(NotFoundReason.missing_node, n);
	    return value.objRef;
	}
	NamingContext nc = resolveFirstAsContext(n, false);
	NameComponent[] name = new NameComponent[n.length - 1];
	System.arraycopy(n, 1, name, 0, n.length - 1);
	if (nc instanceof TransientNamingContext)
	    return ((TransientNamingContext) nc).local_resolve(name);
	return nc.resolve(name);
    }

    protected synchronized BindingValue doResolve(NameComponent n) {
	// Resolves empty name to this context.
	if (n.id.length() == 0 && n.kind.length() == 0)
	    return new BindingValue(n, this, BindingType.ncontext);
	BindingKey key = new BindingKey(n);
	return bindings.get(key);
    }

    /**
     * Removes a binding from the context.
     * @param  name       A Name object indicating the name to unbind.
     * @throws NotFound
     * @throws CannotProceed
     * @throws InvalidName
     */
    public void unbind(NameComponent[] name)
					    throws
					    NotFound, CannotProceed, InvalidName {
	if (name.length == 0)
	    throw new InvalidName();
	if (name.length == 1) {
	    if (name[0].id.length() == 0 && name[0].kind.length() == 0)
		throw new InvalidName();
	    if (!doUnbind(name[0]))
		throw new NotFound(NotFoundReason.missing_node, name);
	} else {
	    // Unlike bind, unbind never creates intermediate contexts, and a missing first component
	    // gives NotFound.
	    NamingContext nc = resolveFirstAsContext(name, false);
	    NameComponent[] n = new NameComponent[name.length - 1];
	    System.arraycopy(name, 1, n, 0, name.length - 1);
	    nc.unbind(n);
	}
    }

    protected synchronized boolean doUnbind(NameComponent name) {
	BindingKey key = new BindingKey(name);
	BindingValue v = bindings.remove(key);
	if (v == null) return false;
	// If the binding value is an transient naming context,
	// update the namespace of the target naming context.
	if (v.bt == BindingType.ncontext &&
			(v.objRef instanceof TransientNamingContext)) {
	    TransientNamingContext nc = (TransientNamingContext)
						v.objRef;
	    if (nc.getNamespace() != null)
		nc.setNamespace(null);
	}
	// If the binding value is an object, then deactivates the object.
	try {
	    if (v.objRef instanceof BoundObjectImpl) {
		org.omg.CORBA.Object obj = ((BoundObjectImpl)
			v.objRef).getRef();
		if (obj != null) {
		    byte[] id = poa.reference_to_id(obj);
		    if (id != null)
			poa.deactivate_object(id);
		}
	    }
	} catch (Exception ex) {
	}
	return true;
    }

    /**
     * The list operation allows a client to iterate through the
     * bindings using a BindingIterator.
     * @param  how_many   A sub-set of bindings stored specified by the caller.
     * @param  bl         A sequence of bindings.
     * @param  bi         An iterator object.
     */
    public synchronized void list(int how_many, BindingListHolder bl,
	    BindingIteratorHolder bi) {
	try {
	    TransientBindingIterator ti = new TransientBindingIterator(poa, bindings);
	    ti.list(how_many, bl);
	    // An iterator object is activated on the POA only when bindings remain after the first
	    // how_many. Otherwise the holder gets null.
	    if (ti.hasMore()) {
		byte[] oid = poa.activate_object(ti);
		bi.value = BindingIteratorHelper.narrow(poa.id_to_reference(oid));
	    } else
		bi.value = null;
	} catch (SystemException ex) {
	    throw ex;
	} catch (Exception ex) {
	    throw new UNKNOWN(ex.toString());
	}
    }

    public synchronized Binding[] local_list() {
	new TransientBindingIterator(poa, bindings);
	// The array is sized and filled while this context's lock is held, so the count matches the
	// loop.
	Binding[] list = new Binding[bindings.size()];
	int i = 0;
	for (BindingValue value: bindings.values())
	    list[i++] = value.binding();
	return list;
    }

    /**
     * Creates a new context.
     */
    public NamingContext new_context() {
	return ((TransientNamingContext) local_new_context()).getRef();
    }

    public NamingContext local_new_context() {
	return new TransientNamingContext(ctxmgr, poa);
    }

    /**
     * Creates a new context and binds it to the naming system.
     * @param  n          A Name object indicating the binding of the context
     *			  in the naming system of the caller.
     * @return            The naming context bound with the name.
     * @throws NotFound
     * @throws AlreadyBound
     * @throws CannotProceed
     * @throws InvalidName
     */
    public NamingContext bind_new_context(NameComponent[] n)
	    throws NotFound, AlreadyBound, CannotProceed, InvalidName {
	return ((TransientNamingContext)
	    local_bind_new_context(n)).getRef();
    }

    public NamingContext local_bind_new_context(NameComponent[] n)
	    throws NotFound, AlreadyBound, CannotProceed, InvalidName {
	NamingContext nc = null;
	try {
	    nc = local_new_context();
	    bind_context(n, nc);
	    NamingContext r = nc;
	    // Clearing nc marks success, so the finally block leaves the bound context alone. On any
	    // failure the new, still empty context is destroyed, and NotEmpty is ignored.
	    nc = null;
	    return r;
	} finally {
	    if (nc != null) {
		try {
		    nc.destroy();
		} catch (NotEmpty e) {
		}
	    }
	}
    }

    /**
     * Destroys this naming context.
     * @throws NotEmpty
     */
    public synchronized void destroy() throws NotEmpty {
	// A null ctxmgr marks a destroyed context, so a second destroy raises OBJECT_NOT_EXIST.
	if (ctxmgr == null) throw new OBJECT_NOT_EXIST();
	if (!isEmpty()) throw new NotEmpty();
	ctxmgr.removeContext(this);
	ctxmgr = null;
	poa = null;
	servant = null;
	ncRef = null;
	namespace = null;
	bindings = null;
    }

    public final boolean isEmpty() {
	return bindings.isEmpty();
    }

    public NamingContext resolveFirstAsContext(NameComponent[] name,
					       boolean ncreate)
						throws NotFound, InvalidName {
	BindingValue value = null;
	org.omg.CORBA.Object obj = null;
	// The lookup and any auto-creation happen under this context's lock. Narrowing a foreign
	// reference happens outside it, because narrow may contact the remote object.
	synchronized (this) {
	    value = doResolve(name[0]);
	    if (value == null) {
		if (!ncreate)
		    throw new NotFound(NotFoundReason.missing_node, name);
		// obj is a local transient naming context
		NamingContext nc = local_new_context();
		doBind(name[0], nc, BindingType.ncontext, false);
		return nc;
	    }
	    // An existing plain object cannot serve as an intermediate context.
	    if (value.bt.value() != BindingType._ncontext)
		throw new NotFound(NotFoundReason.not_context, name);
	    obj = value.objRef;
	}
	if (obj instanceof TransientNamingContext)
	    return (TransientNamingContext) obj;
	try {
	    return NamingContextHelper.narrow(obj);
	} catch (BAD_PARAM e) {
	    throw new NotFound(NotFoundReason.not_context, name);
	}
    }

    public NamingContext resolveAsContext(NameComponent[] name,
					  boolean ncreate)
						throws NotFound, CannotProceed,
						InvalidName {
	NamingContext nc = null;
	org.omg.CORBA.Object remoteNamingContext = null;
	NameComponent[] n = null;
	TransientNamingContext nc0 = this;
	// Each context is locked only for its own step of the walk, never for the whole path. Missing
	// components become new local contexts when ncreate is set.
	for (int i = 0; i < name.length; i++) {
	    NameComponent nc1 = name[i];
	    // Locks the context currently being walked.
	    synchronized (nc0) {
		BindingValue value = nc0.doResolve(nc1);
		if (value == null) {
		    if (!ncreate)
			throw new NotFound(NotFoundReason.missing_node, name);
		    // obj is a local transient naming context
		    nc = nc0.local_new_context();
		    nc0.doBind(nc1, nc, BindingType.ncontext, false);
		    nc0 = (TransientNamingContext) nc;
		    continue;
		}
		if (value.bt.value() != BindingType._ncontext)
		    throw new NotFound(NotFoundReason.not_context, name);
		// The walk stops at the first context not held locally and leaves the rest of the name to
		// it. For "a/b/c" with "b" remote, "c" is resolved through b.
		if (!(value.objRef instanceof TransientNamingContext)) {
		    remoteNamingContext = value.objRef;
		    n = new NameComponent[name.length - i - 1];
		    System.arraycopy(name, i + 1, n, 0, n.length);
		    break;
		}
		nc0 = (TransientNamingContext) value.objRef;
	    }
	}
	// An empty name, or a path made only of local contexts, ends here and returns the last local
	// context, which is this context for an empty name.
	if (remoteNamingContext == null)
	    return nc0;
	try {
	    nc = NamingContextHelper.narrow(remoteNamingContext);
	    // If the remote context was the last component, it is returned itself. A resolved result
	    // that is not a context gives NotFound.
	    if (n.length != 0)
		nc = NamingContextHelper.narrow(nc.resolve(n));
	    return nc;
	} catch (BAD_PARAM e) {
	    throw new NotFound(NotFoundReason.not_context, name);
	}
    }

    public String to_string(NameComponent[] name) throws InvalidName {
	return NamingUtils.to_string(name);
    }

    public NameComponent[] to_name(String name) throws InvalidName {
	return NamingUtils.to_name(name);
    }

    public String to_url(String addr, String sn) throws InvalidAddress, InvalidName {
	return NamingUtils.to_url(addr, sn);
    }

    public org.omg.CORBA.Object resolve_str(String n) throws NotFound, CannotProceed, InvalidName {
	return resolve(to_name(n));
    }
}
