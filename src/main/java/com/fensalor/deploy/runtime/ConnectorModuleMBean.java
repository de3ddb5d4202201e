package com.fensalor.deploy.runtime;

/**
 * Management view of a resource adapter module.
 */
public interface ConnectorModuleMBean extends J2EEModuleMBean {
    String getVendorName();

    String getSpecVersion();

    String getEISType();

    String getVersion();

    String getResourceAdapterClass();
}
