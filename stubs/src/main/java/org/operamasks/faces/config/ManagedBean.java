/*
 * Stand-in for the outside JSF runtime's managed-bean configuration entry
 * (org.operamasks.faces.config, which can't be had). Plain: the JSF runtime, which reads
 * faces-config.xml into these, is not here.
 */
package org.operamasks.faces.config;

public class ManagedBean {

    private String managedBeanClass;

    public ManagedBean(String managedBeanClass) {
        this.managedBeanClass = managedBeanClass;
    }

    public String getManagedBeanClass() {
        return managedBeanClass;
    }
}
