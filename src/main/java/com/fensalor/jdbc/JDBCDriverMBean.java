package com.fensalor.jdbc;

import com.fensalor.management.J2EEManagedObjectMBean;

/**
 * Management interface of a JSR-77 JDBCDriver.
 */
public interface JDBCDriverMBean extends J2EEManagedObjectMBean {
}
