/*
 * Models one stateful session instance by its key, which is either built from the bytes of a fresh
 * Uuid or supplied by the caller, plus an exists flag that starts true and is cleared by destroy.
 * getKey and getObjectId both expose that key. isIdentical picks its comparison by the kind of
 * view passed in.
 */
package com.fensalor.ejb.container;

import com.fensalor.util.Uuid;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.NoSuchEJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.rmi.CORBA.Stub;

public class StatefulComponent extends Component
{
	ObjectKey key; // the key of the session
	/**
	 * Read by isExists, with isRemoved as its inverse.
	 */
	boolean exists;
	
	StatefulComponent(Container container)
	{
		super(container);
		
		Uuid uuid = Uuid.create();
		key = new ObjectKey(uuid.toByteArray());
		exists = true;
	}

	StatefulComponent(Container container, ObjectKey key)
	{
		super(container);
		this.key = key;
		exists = true;
	}

	@Override
	protected void destroy()
	{
		exists = false;
		super.destroy();
	}

	@Override
	public final Object getKey()
	{
		return key;
	}
	
	@Override
	protected byte[] getObjectId()
	{
		return key.getBytes();
	}
	
	@Override
	public boolean isExists()
	{
		return exists;
	}
	
	@Override
	public final boolean isRemoved()
	{
		return !exists;
	}
	
	@Override
	public boolean isIdentical(Object o) throws RemoteException
	{
		if (o instanceof EJBObject) {
			if (!exists)
				throw new NoSuchObjectException(sm.get("SESSION_REMOVED"));
			Stub businessObject = (Stub)getEJBObject();
			Stub remote = (Stub)o;
			// Two stubs match if they are the same reference or if CORBA's _is_equivalent says
			// they denote the same object.
			return businessObject == remote ||
				(businessObject != null && businessObject._is_equivalent(remote));
		} else if (o instanceof EJBObjectAdapter) {
			if (!exists)
				throw new NoSuchEJBException(sm.get("SESSION_REMOVED"));
			Stub businessObject = (Stub)getBusinessObject();
			Stub remote = (Stub)o;
			return businessObject == remote ||
				(businessObject != null && businessObject._is_equivalent(remote));
		} else if (o instanceof EJBLocalObjectImpl) {
			if (!exists)
				throw new NoSuchObjectLocalException(sm.get("SESSION_REMOVED"));
			if (o == getEJBLocalObject())
				return true;
			
			// Separate local objects count as identical when their components carry equal session
			// keys.
			Object key = ((EJBLocalObjectImpl)o).getComponent().getKey();
			return key != null && key.equals(this.key);
		} else if (o instanceof EJBLocalObjectProxy) {
			// For a removed session, this view returns false where the other views throw.
			if (!exists)
				return false;
			if (o == getBusinessLocalObject())
				return true;
			
			Object key = ((EJBLocalObjectProxy)o).getComponent().getKey();
			return key != null && key.equals(this.key);
		} else {
			return false;
		}
	}
}
