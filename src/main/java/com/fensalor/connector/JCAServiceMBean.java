package com.fensalor.connector;

import com.fensalor.service.ServiceMBean;

import javax.management.ObjectName;

/**
 * The management interface of the JCA service, which runs the deployed resource adapters.
 */
public interface JCAServiceMBean extends ServiceMBean {
    /**
     * Returns the object names of the JCAResources of all loaded resource adapters.
     */
    ObjectName[] getJcaResources();
}
