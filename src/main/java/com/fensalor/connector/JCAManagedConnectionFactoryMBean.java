package com.fensalor.connector;

import com.fensalor.management.J2EEManagedObjectMBean;

/**
 * Management interface of a JSR-77 JCAManagedConnectionFactory.
 */
public interface JCAManagedConnectionFactoryMBean extends J2EEManagedObjectMBean {
}
