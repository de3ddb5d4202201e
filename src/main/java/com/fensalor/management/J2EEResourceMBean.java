package com.fensalor.management;

/**
 * JSR-77 J2EEResource的管理接口.
 */
public interface J2EEResourceMBean extends J2EEManagedObjectMBean {
}
