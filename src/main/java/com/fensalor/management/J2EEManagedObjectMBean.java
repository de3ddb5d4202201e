package com.fensalor.management;

/**
 * JSR-77 J2EEManagedObject的管理接口, 所有被管理对象的基础接口.
 */
public interface J2EEManagedObjectMBean {
    /**
     * The JSR-77 object name of this managed object.
     */
    String getObjectName();

    boolean isStateManageable();

    boolean isStatisticsProvider();

    boolean isEventProvider();
}
