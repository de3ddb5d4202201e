/*
 * Wraps one interface class so Weld can read it back as an EJB business interface descriptor.
 */
package com.fensalor.cdi.ejb;

import org.jboss.weld.ejb.spi.BusinessInterfaceDescriptor;

public class BusinessInterfaceDescriptorImpl implements BusinessInterfaceDescriptor {
    private Class intf;
    
    public BusinessInterfaceDescriptorImpl(Class intf) {
        this.intf = intf;
    }

    public Class getInterface() {
        return intf;
    }
}
