/*
 * Gives local business proxies an identity based on their Component: equality and hashing go
 * through the component, and serialization swaps the proxy for a record of container name and key.
 * On reading, that record is looked up again in the running EJB service to return the live local
 * bean object.
 */
package com.fensalor.ejb.container;

import com.fensalor.ejb.EJBService;
import com.fensalor.util.StringManager;

import java.io.Serializable;

/**
 * Base class for local business proxies, implementing Serializable,
 * equals() and hashCode() on behalf of the associated Component.
 */
public class EJBLocalBeanProxy implements Serializable {
	private Component component;
	private static StringManager sm = StringManager.getManager();

	protected EJBLocalBeanProxy(Component c) {
		component = c;
	}

	public final Component getComponent() {
		assert component != null;
		return component;
	}

	/**
	 * Only another EJBLocalBeanProxy can be equal. The comparison is delegated to the component,
	 * and any exception it throws is reported as not equal.
	 */
	public boolean equals(Object that) {
		if (that instanceof EJBLocalBeanProxy == false)
			return false;
		try {
			return (component.isIdentical(that));
		} catch (Exception e) {
			return false;
		}
	}

	public int hashCode() {
		Object key = component.getKey();
		return (key == null) ? 0 : key.hashCode();
	}

	/**
	 * Replace EJBLocalBeanProxy with SerialEJBLocalBeanProxy.
	 */
	protected Object writeReplace() {
		return new SerialEJBLocalBeanProxy(component);
	}

	public Object getLocalBeanObject() {
		return component.getLocalBeanObject();
	}

	/** The replacement of EJBLocalBeanProxy. */
	private static class SerialEJBLocalBeanProxy implements Serializable {
		private String name;
		private Object key;

		SerialEJBLocalBeanProxy(Component c) {
			name = c.getContainer().getName();
			key = c.getKey();
		}

		/**
		 * Resolves by container name, then by key, so deserializing succeeds only where an EJB
		 * service instance exists.
		 */
		private Object readResolve() {
			EJBService server = EJBService.getInstance();
			if (server == null) // Caller is not on the local VM.
				throw new RuntimeException(sm.get("LOCAL_OBJECT_IS_ONLY_FOR_LOCAL_CLIENT"));
			else {
				Container container = server.getContainer(name);
				Component comp = container.getComponent(key);
				return comp.getLocalBeanObject();
			}
		}
	}
}
