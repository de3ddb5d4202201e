/*
 * Management interface for a module that adds a string array listing the module's EJBs.
 */
package com.fensalor.deploy.runtime;

public interface EJBModuleMBean extends J2EEModuleMBean {
    public String[] getEjbs();
}
