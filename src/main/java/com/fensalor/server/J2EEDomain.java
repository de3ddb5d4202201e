package com.fensalor.server;

import com.fensalor.management.J2EEManagedObject;

/**
 * JSR-77 J2EEDomain (j2ee:j2eeType=J2EEDomain,name=j2ee): the JSR-88 deployment manager takes
 * its targets from the servers it lists.
 */
public class J2EEDomain extends J2EEManagedObject implements J2EEDomainMBean
{
    public J2EEDomain()
    {
        super("J2EEDomain", J2EE_DOMAIN, null);
    }

    public String[] getServers()
    {
        return findNames("j2eeType=J2EEServer");
    }
}
