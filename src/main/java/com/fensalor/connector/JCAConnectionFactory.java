/*
 * Management bean for a resource's connection factory, reporting name, parent and managed
 * connection factory by delegating to the owning JCAResource.
 */
package com.fensalor.connector;

import com.fensalor.management.J2EEManagedObject;

import javax.management.ObjectName;

public class JCAConnectionFactory extends J2EEManagedObject implements JCAConnectionFactoryMBean {

    private JCAResource jcaResource;

    public JCAConnectionFactory(JCAResource jcaResource) {
        this.jcaResource = jcaResource;
    }

    public String getJ2eeType() {
        return "JCAConnectionFactory";
    }

    public String getName() {
        return jcaResource.getName();
    }

    public ObjectName getParent() {
        return jcaResource.objectName();
    }

    public String getManagedConnectionFactory() {
        // Works only while the resource holds its managed-connection-factory bean, which it
        // creates in startService and drops in stopService.
        return jcaResource.getJCAManagedConnectionFactory().getObjectName();
    }
}
