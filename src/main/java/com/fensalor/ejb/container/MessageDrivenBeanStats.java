/*
 * Holds a message-driven bean's statistics: the counters inherited from EJBStats, plus a range of
 * method-ready instances and a message count.
 */
package com.fensalor.ejb.container;

import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.management.statistics.RangeStatisticImpl;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;

/**
 * The statistics of a message-driven bean.
 */
public class MessageDrivenBeanStats extends EJBStats
    implements javax.management.j2ee.statistics.MessageDrivenBeanStats
{
    protected RangeStatisticImpl methodReadyCount = new RangeStatisticImpl("MethodReadyCount", "", "Number of bean instances in the method-ready state");
    protected CountStatisticImpl messageCount = new CountStatisticImpl("MessageCount", "", "Number of messages received");

    public MessageDrivenBeanStats() {
	// This array decides which statistics are reported and in what order. A new statistic field is
	// reported only once it is added here.
	statistics = new Statistic[]
	{
	    createCount,
	    removeCount,
	    invokeCount,
	    discardCount,
	    committedCount,
	    rolledbackCount,
	    methodReadyCount,
	    messageCount
	};
    }

    public RangeStatistic getMethodReadyCount() {
        return methodReadyCount;
    }

    /**
     * Moves the method-ready range up by one. Each call should be paired with
     * removeMethodReadyCount when the instance leaves that state, or the current value drifts.
     */
    public void addMethodReadyCount() {
        methodReadyCount.add();
    }

    public void removeMethodReadyCount() {
        methodReadyCount.remove();
    }

    public CountStatistic getMessageCount() {
        return messageCount;
    }
}
