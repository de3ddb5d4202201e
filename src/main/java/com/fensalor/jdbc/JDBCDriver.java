package com.fensalor.jdbc;

import com.fensalor.management.J2EEManagedObject;
import com.fensalor.server.J2EEServer;

/**
 * The MBean hierarchy representation of implementation
 * of the JDBCDriver class.
 */
public class JDBCDriver extends J2EEManagedObject
                            implements JDBCDriverMBean {
	/**
	 * Constructs a JDBC driver mbean instance.
	 *
	 * @param name  the name of driver class
	 */
	public JDBCDriver(String name) {
		// The type and the driver class name here match the pattern queried by
		// JDBCDataSource.getJdbcDriver().
		super("JDBCDriver", name, J2EEServer.OBJECT_NAME);
	}
}
