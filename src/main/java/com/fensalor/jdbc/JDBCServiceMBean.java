package com.fensalor.jdbc;

import com.fensalor.service.ServiceMBean;

import javax.management.ObjectName;

/**
 * Management interface of the JDBC service. getJdbcResources returns the names of JDBCResource
 * MBeans registered in the "j2ee" domain.
 */
public interface JDBCServiceMBean extends ServiceMBean
{

	ObjectName[] getJdbcResources();

	ObjectName addJdbcResource(String name) throws Exception;

	/**
	 * Check if trace should be done for each active connection.
	 */
	public boolean getEnableActiveConnTrace();

	/**
	 * Set if trace should be done for each active connection.
	 */
	public void setEnableActiveConnTrace(boolean enabled);

	/**
	 * Get if do not call setAutoCommit(true) in transaction.
	 */
	public boolean isIgnoreSetAutoCommitInTransaction();

	/**
	 * Set if do not call setAutoCommit(true) in transaction.
	 */
	public void setIgnoreSetAutoCommitInTransaction(
			boolean ignoreSetAutoCommitInTransaction);
}
