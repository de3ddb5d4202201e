package com.fensalor.connector;

import com.fensalor.management.J2EEManagedObjectMBean;

/**
 * Management interface of a JSR-77 JCAConnectionFactory.
 */
public interface JCAConnectionFactoryMBean extends J2EEManagedObjectMBean {
    /**
     * Returns the object name of the JCAManagedConnectionFactory of this factory.
     */
    String getManagedConnectionFactory();
}
