/*
 * Management attributes of a module: its name, type, display name, description, descriptor text,
 * generated configuration, server and JVM names.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.management.J2EEManagedObjectMBean;

public interface J2EEModuleMBean extends J2EEManagedObjectMBean {
    String getName();

    ModuleType getModuleType();

    String getDisplayName();

    String getDescription();

    String getDeploymentDescriptor();

    String getDeploymentConfigurator();

    String getServer();

    String[] getJavaVMs();
}
