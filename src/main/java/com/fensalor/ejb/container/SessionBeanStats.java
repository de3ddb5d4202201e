package com.fensalor.ejb.container;

import com.fensalor.management.statistics.RangeStatisticImpl;

import javax.management.j2ee.statistics.RangeStatistic;

/**
 * The statistics of a session bean: those of every EJB and the number of instances in the
 * method-ready state.
 */
public abstract class SessionBeanStats extends EJBStats
    implements javax.management.j2ee.statistics.SessionBeanStats
{
    protected RangeStatisticImpl methodReadyCount = new RangeStatisticImpl("MethodReadyCount", "", "Number of bean instances in the method-ready state");

    public RangeStatistic getMethodReadyCount() {
        return methodReadyCount;
    }

    public void addMethodReadyCount() {
        methodReadyCount.add();
    }

    public void removeMethodReadyCount() {
        methodReadyCount.remove();
    }
}
