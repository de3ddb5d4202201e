/*
 * Exposes the seven inherited session bean counters as the statistic array for a stateless bean,
 * in the order listed below.
 */
package com.fensalor.ejb.container;

import javax.management.j2ee.statistics.Statistic;

public class StatelessSessionBeanStats extends SessionBeanStats
    implements javax.management.j2ee.statistics.StatelessSessionBeanStats
{
    public StatelessSessionBeanStats() {
	statistics = new Statistic[]
	{
	    createCount,
	    removeCount,
	    invokeCount,
	    discardCount,
	    committedCount,
	    rolledbackCount,
	    methodReadyCount
	};
    }
}

// End of StatelessSessionBeanStats.java
