/*
 * Adds to the session bean statistics a range of passivated instances, reported last in the
 * statistics array, after the method-ready count.
 */
package com.fensalor.ejb.container;

import com.fensalor.management.statistics.RangeStatisticImpl;

import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;

/**
 * The statistics of a stateful session bean, with the number of passivated instances.
 */
public class StatefulSessionBeanStats extends SessionBeanStats
    implements javax.management.j2ee.statistics.StatefulSessionBeanStats
{
    protected RangeStatisticImpl passiveCount = new RangeStatisticImpl("PassiveCount", "", "Number of bean instances in the passive state");

    public StatefulSessionBeanStats() {
	// Fixes the reported statistics and their order. passiveCount is listed here so that it
	// appears among them.
	statistics = new Statistic[]
	{
	    createCount,
	    removeCount,
	    invokeCount,
	    discardCount,
	    committedCount,
	    rolledbackCount,
	    methodReadyCount,
	    passiveCount
	};
    }

    public RangeStatistic getPassiveCount() {
        return passiveCount;
    }

    /**
     * Raises the passive range by one. Each call should be paired with removePassiveCount, or the
     * current value drifts.
     */
    public void addPassiveCount() {
        passiveCount.add();
    }

    public void removePassiveCount() {
        passiveCount.remove();
    }
}
