package com.fensalor.server;

import com.fensalor.management.J2EEManagedObjectMBean;

/**
 * JSR-77 J2EEDomain: the management domain of the servers.
 */
public interface J2EEDomainMBean extends J2EEManagedObjectMBean
{
    /**
     * The object names of the J2EEServers of the domain.
     */
    String[] getServers();
}
