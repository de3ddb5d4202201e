/*
 * Management interface for the server: state, deployed objects, resources, JVMs, vendor, version
 * and a shutdown operation.
 */
package com.fensalor.server;

import com.fensalor.management.J2EEManagedObjectMBean;

public interface J2EEServerMBean extends J2EEManagedObjectMBean
{
    int getState();

    String[] getDeployedObjects();
    String[] getResources();
    String[] getJavaVMs();

    String getServerVendor();
    String getServerVersion();

    void shutdown();
}
