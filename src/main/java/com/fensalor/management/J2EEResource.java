package com.fensalor.management;

import javax.management.ObjectName;

/**
 * JSR-77 J2EEResource: the base of the resources a J2EE server provides.
 */
public abstract class J2EEResource extends J2EEManagedObject implements J2EEResourceMBean {
    protected J2EEResource() {
    }

    protected J2EEResource(String j2eeType, String name, ObjectName parent) {
        super(j2eeType, name, parent);
    }
}
