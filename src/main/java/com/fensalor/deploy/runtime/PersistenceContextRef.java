/*
 * Describes a persistence-context reference that yields container entity managers for a named
 * persistence unit. readXml fills in the name, unit, context type and properties from a
 * persistence-context-ref element. getInjectedObject then asks the owning module for the unit's
 * factory and builds a manager, reusing one per bean context for the extended type. getObject
 * instead returns a JNDI Reference naming InjectedObjectFactory.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.ejb.container.Context;
import com.fensalor.ejb.container.StatefulContainer;
import com.fensalor.persistence.manager.EntityManagerFactoryImpl;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContextType;
import javax.persistence.PersistenceException;

public class PersistenceContextRef extends NamedObject {
	private String unitName;
	private PersistenceContextType contextType;
	private Map<String,String> properties;

	public PersistenceContextRef() {
	}

	public PersistenceContextRef(String name, String unitName, PersistenceContextType contextType) {
		// Type is passed as null because getType is overridden to always return the EntityManager
		// class name.
		super(name, null);
		this.unitName = unitName;
		this.contextType = contextType;
		this.properties = new HashMap<String,String>();
	}

	/**
	 * 返回对象引用类型。
	 */
	public String getType() {
		return EntityManager.class.getName();
	}

	/**
	 * 返回关联的持久层单元名称。
	 */
	public String getUnitName() {
		return unitName;
	}

	/**
	 * 返回持久层上下文类型。
	 */
	public PersistenceContextType getContextType() {
		return contextType;
	}

	/**
	 * 返回持久层属性。
	 */
	public Map<String,String> getProperties() {
		return properties;
	}

	/**
	 * 重写指定对象的设置。
	 */
	public void override(NamedObject obj) {
		super.override(obj);
		PersistenceContextRef ref = (PersistenceContextRef) obj;
		// After the base merges the JNDI name and injections, the other reference's properties are
		// laid over these, key by key.
		if (ref.properties != null)
			properties.putAll(ref.properties);
	}

	/**
	 * @see NamedObject#getObject()
	 */
	public Object getObject() {
		return new Reference(
			EntityManager.class.getName(),
			new StringRefAddr("name", getName()),
			InjectedObjectFactory.class.getName(),
			null);
	}

	/**
	 * @see NamedObject#getInjectedObject(Object)
	 */
	public Object getInjectedObject(Object scope) {
		// Any type other than EXTENDED, including null from the no-arg constructor, gets a new
		// manager on each call.
		if (contextType == PersistenceContextType.EXTENDED)
			return createExtendedEntityManager(scope);
		return createEntityManager();
	}

	private Object createEntityManager() {
		// owner must be set before this runs; an unknown unit name raises PersistenceException.
		EntityManagerFactoryImpl emf = owner.getEntityManagerFactory(unitName);
		if (emf == null)
			throw new PersistenceException("Persistence unit '" + unitName + "' not found.");
		return emf.createContainerEntityManager(contextType, properties);
	}

	private Object createExtendedEntityManager(Object scope) {
		// Both checks must pass: the scope must be a Context, and its container must be a
		// StatefulContainer.
		if (!(scope instanceof Context)) {
			String msg = "The extended entity manager can only be used by a stateful session bean.";
			throw new PersistenceException(msg);
		}
		Context ctx = (Context) scope;
		if (!(ctx.getContainer() instanceof StatefulContainer)) {
			String msg = "The extended entity manager can only be used by a stateful session bean.";
			throw new PersistenceException(msg);
		}
		// The manager is cached in the bean's context data, so repeated injections into one
		// stateful instance share it. For example, a reference named em uses the key
		// EntityManager/em.
		String key = "EntityManager/" + getName();
		Object em = ctx.getContextData(key);
		if (em == null) {
			em = createEntityManager();
			ctx.setContextData(key, em);
		}
		return em;
	}

	/**
	 * Read the persistence-context-ref.
	 */
	public void readXml(XmlReader xr) throws IOException, ScanException {
		xr.takeStart("persistence-context-ref");
		Descriptor.skipDescription(xr);
		name = xr.takeLeaf("persistence-context-ref-name");
		unitName = xr.peekLeaf("persistence-unit-name");
		String type = xr.peekLeaf("persistence-context-type");
		// Compared ignoring case; a missing value or any other value, such as Transaction, falls
		// back to TRANSACTION.
		if (type != null && type.equalsIgnoreCase("Extended"))
			contextType = PersistenceContextType.EXTENDED;
		else
			contextType = PersistenceContextType.TRANSACTION;

		// Recreated on each read, so properties from an earlier read do not carry over.
		properties = new HashMap<String,String>();
		while (xr.atStart("persistence-property")) {
			xr.takeStart("persistence-property");
			String name = xr.takeLeaf("name");
			String value = xr.takeLeaf("value");
			xr.takeEnd("persistence-property");
			properties.put(name, value);
		}

		// Called after the properties because the reader takes elements in document order.
		readInjections(xr);

		xr.takeEnd("persistence-context-ref");
	}
}
