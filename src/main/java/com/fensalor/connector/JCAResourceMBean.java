package com.fensalor.connector;

import com.fensalor.management.StatisticsProvider;
import com.fensalor.service.ServiceMBean;

import javax.management.openmbean.CompositeData;

/**
 * The management interface of one outbound connection definition of a resource adapter.
 */
public interface JCAResourceMBean extends ServiceMBean, StatisticsProvider {
    /**
     * Returns the object names of the JCAConnectionFactory MBeans of this resource.
     */
    String[] getConnectionFactories();

    /**
     * Returns the connection factory object that applications get by a JNDI lookup.
     */
    Object getConnectionFactoryObject();

    CompositeData getStatsData();

    long getWaitCount();

    long getMinTimeWaited();

    long getMaxTimeWaited();

    long getTotalTimeWaited();

    int getWaitingThreadCount();

    int getMaxWaitingThreadCount();

    long getUseCount();

    long getMinTimeUsed();

    long getMaxTimeUsed();

    long getTotalTimeUsed();

    long getCreateCount();

    long getCloseCount();

    int getMinFreePoolSize();

    int getMaxFreePoolSize();

    int getMaxPoolSize();

    int getCurrentConnectionCount();

    int getMaxConnectionCount();

    int getCurrentAvailableConnectionCount();

    int getMaxAvailableConnectionCount();
}
