package com.fensalor.jdbc;

import com.fensalor.management.J2EEManagedObjectMBean;

/**
 * Management interface of a JSR-77 JDBCDataSource.
 */
public interface JDBCDataSourceMBean extends J2EEManagedObjectMBean {
	/**
	 * The object name of the JDBCDriver of the data source.
	 */
	String getJdbcDriver();
}
