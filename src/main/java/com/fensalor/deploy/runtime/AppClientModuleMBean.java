package com.fensalor.deploy.runtime;

/**
 * Management view of an application client module.
 */
public interface AppClientModuleMBean extends J2EEModuleMBean {
    String getMainClassName();

    String getCallbackHandler();
}
