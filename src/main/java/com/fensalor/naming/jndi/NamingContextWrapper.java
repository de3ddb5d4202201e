/*
 * Adapts a CORBA naming context for the JNDI layer, choosing one of three wrapper kinds by what
 * the object actually is. wrap checks for an in-process TransientNamingContext first. It then
 * tries to narrow to JNamingContext, and falls back to a plain CosNaming NamingContext when that
 * narrow raises BAD_PARAM. Most operations forward unchanged to the held context. The subclasses
 * override only the value-binding calls, and in the transient case also resolve and
 * bind_new_context, so that these reach the context's local_ methods.
 */
package com.fensalor.naming.jndi;

import com.fensalor.naming.ins.TransientNamingContext;
import com.fensalor.naming.ins.ext.JNamingContext;
import com.fensalor.naming.ins.ext.JNamingContextHelper;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.SystemException;
import org.omg.CosNaming.BindingIteratorHolder;
import org.omg.CosNaming.BindingListHolder;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;
import org.omg.CosNaming.NamingContextPackage.AlreadyBound;
import org.omg.CosNaming.NamingContextPackage.CannotProceed;
import org.omg.CosNaming.NamingContextPackage.InvalidName;
import org.omg.CosNaming.NamingContextPackage.NotEmpty;
import org.omg.CosNaming.NamingContextPackage.NotFound;

class NamingContextWrapper<NC extends NamingContext> {
	
	/**
	 * Returns null for a null reference. The instanceof test runs before any narrow, so a local
	 * transient context is used directly rather than through a CORBA stub. A BAD_PARAM raised by
	 * the fallback NamingContextHelper.narrow is not caught and reaches the caller.
	 */
	static NamingContextWrapper wrap(org.omg.CORBA.Object obj) throws SystemException {
		if (obj == null)
			return null;
		
		if (obj instanceof TransientNamingContext)
			return new TransientNamingContextWrapper((TransientNamingContext) obj);
		
		try {
			return new JNamingContextWrapper(JNamingContextHelper.narrow(obj));
		} catch (BAD_PARAM ex) {
			return new NamingContextWrapper(NamingContextHelper.narrow(obj));
		}
	}
	
	/**
	 * The wrapped context, typed by NC so that subclasses can call methods beyond NamingContext
	 * without casting.
	 */
	NC nc;
	
	NamingContextWrapper(NC nc) {
		this.nc = nc;
	}
	
	void bind(NameComponent[] name, org.omg.CORBA.Object obj)
	    throws NotFound, CannotProceed, InvalidName, AlreadyBound {
		nc.bind(name, obj);
	}
	
	void bind_context(NameComponent[] name, NamingContext nctx)
	    throws NotFound, CannotProceed, InvalidName, AlreadyBound {
		nc.bind_context(name, nctx);
	}
	
	/**
	 * A plain CosNaming context can store only CORBA objects, so value binding is refused here;
	 * subclasses override this when their context accepts values.
	 */
	void bind_value(NameComponent[] name, Object obj, byte[] bytes)
			throws NotFound, CannotProceed, InvalidName, AlreadyBound {
		throw new IllegalArgumentException("Only instance of CORBA object can be bound");
	}
	
	void rebind(NameComponent[] name, org.omg.CORBA.Object obj)
	    throws NotFound, CannotProceed, InvalidName {
		nc.rebind(name, obj);
	}
	
	void rebind_context(NameComponent[] name, NamingContext nctx)
	    throws NotFound, CannotProceed, InvalidName {
		nc.rebind_context(name, nctx);
	}
	
	void rebind_value(NameComponent[] name, Object obj, byte[] bytes)
	    throws NotFound, CannotProceed, InvalidName {
		throw new IllegalArgumentException("Only instanceof CORBA object can be bound");
	}
	
	org.omg.CORBA.Object resolve(NameComponent[] name)
	    throws NotFound, CannotProceed, InvalidName {
		return nc.resolve(name);
	}
	
	void unbind(NameComponent[] name) throws NotFound, CannotProceed, InvalidName {
		nc.unbind(name);
	}
	
	void list(int how_many, BindingListHolder bl, BindingIteratorHolder bi) {
		nc.list(how_many, bl, bi);
	}
	
	NamingContext new_context() {
		return nc.new_context();
	}
	
	NamingContext bind_new_context(NameComponent[] name)
	    throws NotFound, AlreadyBound, CannotProceed, InvalidName {
		return nc.bind_new_context(name);
	}
	
	void destroy() throws NotEmpty {
		nc.destroy();
	}
	
	/**
	 * Sends value binds, resolve and bind_new_context to the in-process context's local_ methods,
	 * which take the Java value along with its bytes.
	 */
	private static class TransientNamingContextWrapper
	    extends NamingContextWrapper<TransientNamingContext> {
		
		TransientNamingContextWrapper(TransientNamingContext nc) {
			super(nc);
		}
		
		void bind_value(NameComponent[] name, Object obj, byte[] bytes)
		    throws NotFound, CannotProceed, InvalidName, AlreadyBound {
			nc.local_bind_value(name, obj, bytes);
		}
		
		void rebind_value(NameComponent[] name, Object obj, byte[] bytes)
		    throws NotFound, CannotProceed, InvalidName {
			nc.local_rebind_value(name, obj, bytes);
		}
		
		org.omg.CORBA.Object resolve(NameComponent[] name)
		    throws NotFound, CannotProceed, InvalidName {
			return nc.local_resolve(name);
		}
		
		NamingContext bind_new_context(NameComponent[] name)
		    throws NotFound, AlreadyBound, CannotProceed, InvalidName {
			return nc.local_bind_new_context(name);
		}
	}
	
	/**
	 * Forwards value binds to the extended naming interface and passes only the serialized bytes.
	 * Resolve and the other calls keep the inherited plain forwarders.
	 */
	private static class JNamingContextWrapper
	    extends NamingContextWrapper<JNamingContext> {
		
		JNamingContextWrapper(JNamingContext nc) {
			super(nc);
		}
		
		void bind_value(NameComponent[] name, Object obj, byte[] bytes)
		    throws NotFound, CannotProceed, InvalidName, AlreadyBound {
			nc.bind_value(name, bytes);
		}
		
		void rebind_value(NameComponent[] name, Object obj, byte[] bytes)
		    throws NotFound, CannotProceed, InvalidName {
			nc.rebind_value(name, bytes);
		}
	}
}
