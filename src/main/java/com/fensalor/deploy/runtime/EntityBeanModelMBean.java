/*
 * Lists the read-only long MBean attributes for an entity bean's pool, cache, lock and deadlock
 * statistics; EntityBeanModel returns 0 for each when it has no statistics.
 */
package com.fensalor.deploy.runtime;

/**
 * MBean interface for entity bean model.
 */
public interface EntityBeanModelMBean extends EJBModelMBean {
    
    long getReadyCount();
    
    long getPooledCount();
    
    long getCacheHitCount();
    
    long getCacheMissCount();

    long getLockedCount();
    
    long getMaxLockedCount();

    long getLockWaiterCount();
    
    long getMaxLockWaiterCount();
    
    long getLockWaitCount();

    long getMinLockWaitTime();

    long getMaxLockWaitTime();

    long getTotalLockWaitTime();

    long getDeadLockCount();
}
