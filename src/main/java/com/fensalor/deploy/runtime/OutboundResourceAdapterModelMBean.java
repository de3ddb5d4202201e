package com.fensalor.deploy.runtime;

import com.fensalor.management.J2EEManagedObjectMBean;

/**
 * The management interface for outbound resource adapter configuration.
 */
public interface OutboundResourceAdapterModelMBean extends J2EEManagedObjectMBean {

	/**
	 * Return the ManagedConnectionFactory class name.
	 */
	public String getManagedConnectionFactoryClass();

	/**
	 * Return the ConnectionFactory interface name.
	 */
	public String getConnectionFactoryInterface();

	/**
	 * Return the Connection class name.
	 */
	public String getConnectionInterface();

	/**
	 * Return the ConnectionFactory implementation class name.
	 */
	public String getConnectionFactoryImplClass();

	/**
	 * Return the Connection implementation class name.
	 */
	public String getConnectionImplClass();

	/**
	 * Return the transaction support mechanism for this resource adapter.
	 */
	public String getTransactionSupport();

	/**
	 * Return the JNDI name used by clients to lookup this connection factory.
	 */
	public String getJndiName();

	/**
	 * Return the maximum time a connection is allowed to remain in the free pool before
	 * being closed.
	 */
	public int getIdleTimeout();

	/**
	 * Return the minimum time the application will wait to get a connection.
	 */
	public int getMinWaitTime();

	/**
	 * Return the amount of time the application server will wait for a connection before giving up.
	 */
	public int getMaxWaitTime();

	/**
	 * Return the minimum number of connections to keep in the free pool.
	 */
	public int getMinFreePoolSize();

	/**
	 * Return the maximum number of connections allowed in the free pool.
	 */
	public int getMaxFreePoolSize();

	/**
	 * Return the maximum number of connections allowed in this pool.
	 */
	public int getMaxPoolSize();
}
