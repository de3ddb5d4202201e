/*
 * Lists a singleton session bean's statistics: the inherited EJB counters and the method-ready
 * range, with nothing more.
 */
package com.fensalor.ejb.container;

import javax.management.j2ee.statistics.Statistic;

/**
 * The statistics of a singleton session bean.
 */
public class SingletonSessionBeanStats extends SessionBeanStats
{
    public SingletonSessionBeanStats() {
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
