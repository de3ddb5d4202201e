package com.fensalor.connector;

import com.fensalor.management.J2EEManagedObject;

import javax.management.ObjectName;

/**
 * Management view of one JCAResource's managed connection factory; its name and parent come from
 * that resource.
 */
public class JCAManagedConnectionFactory extends J2EEManagedObject
    implements JCAManagedConnectionFactoryMBean {

    private JCAResource jcaResource;

    public JCAManagedConnectionFactory(JCAResource jcaResource) {
        this.jcaResource = jcaResource;
    }

    public String getJ2eeType() {
        return "JCAManagedConnectionFactory";
    }

    public String getName() {
        return jcaResource.getName();
    }

    public ObjectName getParent() {
        return jcaResource.objectName();
    }
}
