package com.fensalor.jdbc;

import com.fensalor.jdbc.trace.JDBCActiveConnInfo;
import com.fensalor.management.StatisticsProvider;
import com.fensalor.service.ServiceMBean;

import java.security.Principal;
import java.util.Collection;
import java.util.Properties;

import javax.management.openmbean.CompositeData;
import javax.sql.DataSource;

/**
 * The Management interface of a JDBC Resource.
 */
public interface JDBCResourceMBean extends ServiceMBean, StatisticsProvider {
	/**
	 * Returns the logical name of this Resource.
	 *
	 * @return  the name of this JDBCResource.
	 */
	String getName();

	/**
	 * Returns array of string object name of all interved data source.
	 *
	 * @return String[] array of JDBCDataSource's string ObjectName
	 */
	String[] getJdbcDataSources();

	/**
	 * Returns the description of this data source.
	 *
	 * @return  the description
	 */
	String getDescription();

	/**
	 * Sets the description of the data source.
	 *
	 * @param v  the description
	 */
	void setDescription(String v);
		
	/**
	 * Returns the logical name of this JDBC data source.
	 *
	 * @return  the logical name of the data source
	 */
	String getJndiName();

	/**
	 * Sets the logical JNDI name of the data source.
	 *
	 * @param v  the logical JNDI name of the data source
	 */
	void setJndiName(String v);

	/**
	 * Returns the driver class name of the JDBC driver class.
	 *
	 * @return  the driver class name of the driver
	 */
	String getDriverClassName();

	/**
	 * Sets the driver class name of the JDBC driver class.
	 *
	 * @param v  the driver class name of the driver
	 */
	void setDriverClassName(String v);

	/**
	 * Returns the driver class path of the JDBC driver class.
	 *
	 * @return  the driver class path of the driver
	 */
	String getDriverClassPath();

	/**
	 * Sets the driver class path of the JDBC driver class.
	 *
	 * @param v  the driver class path of the driver
	 */
	void setDriverClassPath(String v);

	/**
	 * Returns the URL string of the connection to the database.
	 *
	 * @return  the URL string of the connection
	 */
	String getConnectionURL();

	/**
	 * Sets the URL string of the connection to the database.
	 *
	 * @param v  the URL string of the connection
	 */
	void setConnectionURL(String v);

	/**
	 * Returns the properties for the JDBC connection. 
	 *
	 * @return  the properties for the JDBC connections
	 */
	Properties getConnectionProperties();

	/**
	 * Returns the connection property with a specified key.
	 *
	 * @param key  the key of the property
	 *
	 * @return  the value to the property with the key
	 */
	String getConnectionProperty(String key);

	/**
	 * Sets the connection property to the specified key-value pair.
	 *
	 * @param k  the property key
	 * @param v  the property value
	 */
	void setConnectionProperty(String k, String v);

	/**
	 * Removes the connection property with a specified key.
	 *
	 * @param key  the key of the property
	 */
	void removeConnectionProperty(String key);

	/**
	 * Returns the Acls to the connections for outer side.
	 * 
	 *@return Principal[]
	 */
	Principal[] getRemoteACL();
	
	/**
	 * Sets the ACL to the connections for outer side.
	 * @param acls Principal[] 
	 */
	void setRemoteACL(Principal[] acls);

	/**
	 * Returns the timeout in seconds for an
	 * unused connection to be cleaned up.
	 *
	 * @return  the connection idle timeout
	 */
	int getIdleTimeout();

	/**
	 * Sets the timeout in seconds for an
	 * unused connection to be cleaned up.
	 *
	 * @param i  the idle timeout in seconds
	 */
	void setIdleTimeout(int i);

	/**
	 * Returns the minimum time in seconds
	 * that a client waits for a connection.
	 *
	 * @return  the minimum wait time
	 */
	int getMinWaitTime();

	/**
	 * Sets the minimum time in seconds
	 * that a client waits for a connection.
	 *
	 * @param i the minimum wait time
	 */
	void setMinWaitTime(int i);

	/**
	 * Returns the maximum time in seconds
	 * that a client waits for a connection.
	 *
	 * @return  the maximum wait time
	 */
	int getMaxWaitTime();

	/**
	 * Sets the maximum time in seconds
	 * that a client waits for a connection.
	 *
	 * @param i  the maximum wait time
	 */
	void setMaxWaitTime(int i);

	/**
	 * Returns the minimum number of unused connections
	 * that the pool allocates before closing them.
	 *
	 * @return  the minimum number of unused connections
	 */
	int getMinFreePoolSize();

	/**
	 * Sets the minimum number of unused connections
	 * that the pool allocates before closing them.
	 *
	 * @param i  the minimum number of unused connections
	 */
	void setMinFreePoolSize(int i);

	/**
	 * Returns the maximum number of unused connections
	 * that the pool allocates before closing them.
	 *
	 * @return  the maximum number of unused connections
	 */
	int getMaxFreePoolSize();

	/**
	 * Sets the maximum number of unused connections
	 * that the pool allocates before closing them.
	 *
	 * @param i  the maximum number of unused connections in the pool
	 */
	void setMaxFreePoolSize(int i);

	/**
	 * Returns the maximum number of used and unused
	 * connections in the pool. The value -1 means
	 * no limit.
	 *
	 * @return  the maximum number of used and unused connections
	 */
	int getMaxPoolSize();

	/**
	 * Sets the maximum number of used and unused
	 * connections in the pool.
	 *
	 * @param i  the maximum number of used and unused connections in the pool
	 */
	void setMaxPoolSize(int i);

	/**
	 * Returns the initial number of connections in the
	 * pool when the data source comes into service.
	 *
	 * @return  the initial number of connections in the pool
	 */
	int getInitialPoolSize();

	/**
	 * Sets the initial number of connections in the
	 * pool when the data source comes into service.
	 *
	 * @param i  the initial number of connections in the pool
	 */
	void setInitialPoolSize(int i);

	/**
	 * Returns connection pool statistic data.
	 *
	 * @return  the data of statistics
	 */
	CompositeData getStatsData();

	/**
	 * Returns total number of waits in connection requests from clients.
	 *
	 * @return  count of connection requests that clients have waited
	 */
	long getWaitCount();

	/**
	 * Returns the minunum number of seconds spent by a client
	 * waiting for a connection.
	 *
	 * @return  the mininum amount of seconds
	 */
	long getMinTimeWaited();

	/**
	 * Returns the maxunum number of seconds spent by a client
	 * waiting for a connection.
	 *
	 * @return  the maxinum amount of seconds
	 */
	long getMaxTimeWaited();

	/**
	 * Returns total number of seconds of spent by clients
	 * waiting for connections.
	 *
	 * @return  the total amount of seconds
	 */
	long getTotalTimeWaited();

	/**
	 * Returns the number of threads currently waiting for a connection.
	 *
	 * @return  the number of threads waiting for a connection.
	 */
	int getWaitingThreadCount();

	/**
	 * Returns the maximum number of threads that have
	 * waited simultaneously for connections.
	 *
	 * @return the maximum number of threads that have waited simultaneously for connections.
	 */
	int getMaxWaitingThreadCount();

	/**
	 * Returns the number of times that clients have
	 * used connections.
	 *
	 * @return  the number of times that clients have used connections
	 */
	long getUseCount();

	/**
	 * Returns the minimum number of seconds that
	 * clients used connections.
	 *
	 * @return  the minimum number of seconds that clients used connections.
	 */
	long getMinTimeUsed();

	/**
	 * Returns the maximum number of seconds that
	 * clients used connections.
	 *
	 * @return  the maximum number of seconds that clients used connections.
	 */
	long getMaxTimeUsed();

	/**
	 * Returns the total number of seconds that
	 * clients used connections.
	 *
	 * @return  the total number of seconds that clients used connections.
	 */
	long getTotalTimeUsed();

	/**
	 * Returns the total number of connections that have been created.
	 *
	 * @return  the total number of connections that have been created.
	 */
	long getCreateCount();

	/**
	 * Returns the total number of connections that have been closed.
	 *
	 * @return  the total number of connections that have been closed.
	 */
	long getCloseCount();

	/**
	 * Returns the current number of connections.
	 *
	 * @return  the current number of connections.
	 */
	int getCurrentConnectionCount();

	/**
	 * Returns the highest number of connections at the same time.
	 *
	 * @return  the highest number of connections at the same time.
	 */
	int getMaxConnectionCount();

	/**
	 * Returns the current number of available connections.
	 *
	 * @return  the current number of available connections.
	 */
	int getCurrentAvailableConnectionCount();

	/**
	 * Returns the highest number of available connections at the same time.
	 *
	 * @return  the highest number of available connections at the same time.
	 */
	int getMaxAvailableConnectionCount();

	/**
	 * Returns the related DataSource object.
	 *
	 * @return  the DataSource object.
	 */
	DataSource getDataSourceObject();
	
	/**
	 * Remove the resource from running status
	 */
	void remove() throws Exception;
	
	/**
	 * Returns information of active transaction database connection.
	 * @param timeout active timeout seconds 
	 * @return Collection
	 */
	Collection<JDBCActiveConnInfo> getActives(long timeout);
}
