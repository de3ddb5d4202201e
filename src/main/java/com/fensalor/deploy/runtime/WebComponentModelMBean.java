package com.fensalor.deploy.runtime;

import com.fensalor.management.J2EEManagedObjectMBean;

import javax.management.ObjectName;

/**
 * Management view of a servlet or filter of a web module.
 */
public interface WebComponentModelMBean extends J2EEManagedObjectMBean {
    ObjectName getParent();

    String getName();

    String getDisplayName();

    String getDescription();

    String getComponentClass();
}
