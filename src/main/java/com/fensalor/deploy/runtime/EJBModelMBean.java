/*
 * Management interface for one EJB. It exposes the bean's names and description, lets callers
 * read, resize and reset its instance pool, and lists its replicas. It also reports counters for
 * create, remove, invoke and discard operations and for committed and rolled-back transactions.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.management.J2EEManagedObjectMBean;
import com.fensalor.management.StatisticsProvider;

public interface EJBModelMBean
    extends J2EEManagedObjectMBean, StatisticsProvider
{

    public String getName();

    public String getDisplayName();

    public String getDescription();

    public int getInstancePoolSize();
    public void setInstancePoolSize(int size);
    public int getPooledInstanceCount();
    public void resetInstancePool(); 

    public String[] getReplicas();

    public long getCreateCount();
    public long getRemoveCount();
    public long getInvokeCount();
    public long getDiscardCount();
    public long getCommittedCount();
    public long getRolledbackCount();
}
