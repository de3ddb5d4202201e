/*
 * Holds the seven statistics that ConnectionPool updates as it waits for, creates, hands out,
 * frees and closes connections, and exposes them through the Stats interface by array or by name.
 * The typed fields and the statistics array refer to the same objects, so a change made through an
 * add, remove or set method shows in both views. The pool calls the setters from setPoolSize after
 * it has clamped its sizes, and it calls reset when it stops.
 */
package com.fensalor.connector.cxmgr;

import com.fensalor.management.statistics.BoundedRangeStatisticImpl;
import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.management.statistics.RangeStatisticImpl;
import com.fensalor.management.statistics.TimeStatisticImpl;

import java.io.Serializable;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;

/**
 * Data structure for holding connection pool statistic data.
 */

public class ConnectionPoolStats implements Stats, Serializable {
    /* statistics counter and range. */
    private TimeStatisticImpl waitTime;
    private TimeStatisticImpl useTime;
    private CountStatisticImpl closeCount;
    private CountStatisticImpl createCount;
    private BoundedRangeStatisticImpl freePoolSize;
    private BoundedRangeStatisticImpl poolSize;
    private RangeStatisticImpl waitingThreadCount;

    /**
     * Field initializers run in textual order, so each typed field above is assigned while this
     * array is built. The array order also fixes the order used by getStatisticNames and
     * getStatistics.
     */
    private Statistic[] statistics = {
	waitTime = new TimeStatisticImpl("WaitTime", "MILLISECOND",
				"The time spent waiting for a connection to be available"),
	useTime = new TimeStatisticImpl("UseTime", "MILLISECOND",
				"The time spent using a connection"),
	closeCount = new CountStatisticImpl("CloseCount", "",
				"The number of connections closed"),
	createCount = new CountStatisticImpl("CreateCount", "",
				"The number of connections created"),
	freePoolSize = new BoundedRangeStatisticImpl("FreePoolSize", "",
				"The number of free connections in the pool"),
	poolSize = new BoundedRangeStatisticImpl("PoolSize", "",
				"The size of the connection pool"),
	waitingThreadCount = new RangeStatisticImpl("WaitingThreadCount", "",
				"The number of threads waiting for a connection")
    };

    public String[] getStatisticNames() {
        // Names come out in the same order as the statistics array, so index i here matches index
        // i from getStatistics.
        String[] s = new String[statistics.length];
	for (int i = 0; i < s.length; i++)
	    s[i] = statistics[i].getName();
	return s;
    }

    public Statistic[] getStatistics() {
	// The clone is a new array holding the same statistic objects, so callers cannot replace
	// entries in the shared array but still see later updates.
	return statistics.clone();
    }

    public Statistic getStatistic(String name) {
	// Linear search by exact name: returns null when nothing matches, and a null name throws
	// NullPointerException.
	for (int i = 0; i < statistics.length; i++) {
	    if (name.equals(statistics[i].getName()))
		return statistics[i];
	}
	return null;
    }

    /**
     * Time spent waiting for a connection to be available.
     */
    public TimeStatistic getWaitTime() {
	return waitTime;
    }

    /**
     * ConnectionPool records a wait only for requests that actually waited at least once, so this
     * excludes requests served at once.
     */
    public void addWaitTime(long delta) {
	waitTime.addTime(delta);
    }

    public TimeStatistic getUseTime() {
	return useTime;
    }

    public void addUseTime(long delta) {
	useTime.addTime(delta);
    }

    public CountStatistic getCloseCount() {
	return closeCount;
    }

    public void addCloseCount() {
	closeCount.add();
    }

    public CountStatistic getCreateCount() {
	return createCount;
    }

    public void addCreateCount() {
	createCount.add();
    }

    public BoundedRangeStatistic getFreePoolSize() {
	return freePoolSize;
    }

    /**
     * ConnectionPool passes the free-pool bounds after clamping, for example min -3 becomes 0 and
     * max becomes at least min.
     */
    public void setMinFreePoolSize(long min) {
	freePoolSize.setLowerBound(min);
    }

    public void setMaxFreePoolSize(long max) {
	freePoolSize.setUpperBound(max);
    }

    public void addFreePoolSize() {
	freePoolSize.add();
    }

    /**
     * The pool calls this for every entry it takes off the free list, whether the entry is reused,
     * invalid, stale or closed for idling.
     */
    public void removeFreePoolSize() {
	freePoolSize.remove();
    }

    public BoundedRangeStatistic getPoolSize() {
	return poolSize;
    }

    public void setMinPoolSize(long min) {
	poolSize.setLowerBound(min);
    }

    public void setMaxPoolSize(long max) {
	poolSize.setUpperBound(max);
    }

    public void addPoolSize() {
	poolSize.add();
    }

    public void removePoolSize() {
	poolSize.remove();
    }

    public RangeStatistic getWaitingThreadCount() {
	return waitingThreadCount;
    }

    /**
     * The pool increments this just before waiting and decrements it in a finally block, so the
     * current count falls back even when the wait is interrupted.
     */
    public void addWaitingThreadCount() {
	waitingThreadCount.add();
    }

    public void removeWaitingThreadCount() {
	waitingThreadCount.remove();
    }

    public void reset() {
	waitTime.reset();
	useTime.reset();
	closeCount.reset();
	createCount.reset();
	freePoolSize.reset();
	poolSize.reset();
	waitingThreadCount.reset();
    }
}
