/*
 * Management interface of a servlet: besides the web component attributes, it gives its
 * statistics, the counts of instances created and destroyed, and the count and times of its
 * service calls.
 */
package com.fensalor.deploy.runtime;

import javax.management.j2ee.statistics.Stats;

/**
 * Management view of a servlet, with its statistics.
 */
public interface ServletModelMBean extends WebComponentModelMBean {
    Stats getStats();

    long getCreateCount();

    long getDestroyCount();

    long getServiceCount();

    long getMinServiceTime();

    long getMaxServiceTime();

    long getTotalServiceTime();

    long getAverageServiceTime();
}
