/*
 * Stands for one entity bean identity. It carries the primary key and an ObjectKey built by
 * serializing that key through the container, and a null key marks a component that does not exist
 * yet or has been destroyed. isIdentical compares it with remote or local references by home and
 * primary key.
 */
package com.fensalor.ejb.container;

import java.io.IOException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.NoSuchObjectLocalException;
import javax.rmi.CORBA.Stub;

public class EntityComponent extends Component {
	Object key;
	private ObjectKey objectKey;
	
	/**
	 * Leaves the key null, so isExists is false and isRemoved true until setKey runs.
	 */
	EntityComponent(Container container) {
		super(container);
	}

	EntityComponent(Container container, Object key, ObjectKey objectKey) {
		super(container);
		this.key = key;
		this.objectKey = objectKey;
	}

	@Override
	protected void destroy() {
		key = null;
		objectKey = null;
		super.destroy();
	}
	
	final void setKey(Object key) {
		assert key != null;
		this.key = key;
		try {
			// An IOException from serialization is rethrown as the unchecked EJBException; the key
			// field has already been set by then.
			byte[] objectId = container.serializeObject(key);
			this.objectKey = new ObjectKey(objectId, container);
		} catch (IOException e) {
			throw new EJBException("Cannot initialize object key", e);
		}
	}

	@Override
	public final Object getKey() {
		return key;
	}

	protected ObjectKey getObjectKey() {
		return objectKey;
	}
	
	@Override
	protected byte[] getObjectId() {
		return objectKey.getBytes();
	}

	@Override
	public boolean isExists() {
		return key != null;
	}

	@Override
	public final boolean isRemoved() {
		if (key == null)
			return true;
		return ((EntityContainer) container).isEJBBeingRemoved(key);
	}
	
	@Override
	public boolean isIdentical(Object another) throws RemoteException {
		if (another instanceof EJBObject) {
			if (key == null)
				throw new NoSuchObjectException(sm.get("ENTITY_REMOVED"));
	
			if (another == getEJBObject())
				return true;
			
			// Compares only Stub-to-Stub
			if (!((Stub) container.getEJBHome())._is_equivalent((Stub) ((EJBObject) another).getEJBHome()))
				return false;

			Object tkey = ((EJBObject) another).getPrimaryKey();
			return tkey != null && tkey.equals(key);
		} else if (another instanceof EJBLocalObjectImpl) {
			if (key == null)
				throw new NoSuchObjectLocalException(sm.get("ENTITY_REMOVED"));
			
			if (another == getEJBLocalObject())
				return true;
			
			if (container.getEJBLocalHome() != ((EJBLocalObject) another).getEJBLocalHome())
				return false;

			Object tkey = ((EJBLocalObject) another).getPrimaryKey();
			return tkey != null && tkey.equals(key);
		}
		return false;
	}

}
