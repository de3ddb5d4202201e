/*
 * Entity bean statistics: adds cache, pool, ready-state and locking measures to the inherited
 * create, remove, invoke, discard and transaction counters. The constructor registers all fourteen
 * statistics in one array, which fixes what the inherited name and lookup methods see. Callers
 * update values through the add and remove methods as beans move through pools, caches and locks.
 */
package com.fensalor.ejb.container;

import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.management.statistics.RangeStatisticImpl;
import com.fensalor.management.statistics.TimeStatisticImpl;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.TimeStatistic;

public class EntityBeanStats extends EJBStats implements javax.management.j2ee.statistics.EntityBeanStats {
	/**
	 * The four RangeStatisticImpl fields are the only ones with both add and remove methods below,
	 * for values that go back down when an instance leaves the ready, pooled or locked state or a
	 * waiter stops waiting.
	 */
	protected RangeStatisticImpl readyCount = new RangeStatisticImpl("ReadyCount", "", "Number of bean instances in the ready state");
	protected RangeStatisticImpl pooledCount = new RangeStatisticImpl("PooledCount", "", "Number of bean instances in the pooled state");
	protected CountStatisticImpl cacheHitCount = new CountStatisticImpl("CacheHitCount", "", "Number of times a bean is successfully found in the cache");
	protected CountStatisticImpl cacheMissCount = new CountStatisticImpl("CacheMissCount", "", "Number of times a bean is not found in the cache");
	protected RangeStatisticImpl lockedCount = new RangeStatisticImpl("LockedCount", "", "Number of beans currently locked");
	protected RangeStatisticImpl lockWaiterCount = new RangeStatisticImpl("LockWaiterCount", "", "Number of clients currently waiting on a lock");
	protected TimeStatisticImpl lockWaitTime = new TimeStatisticImpl("LockWaitTime", "", "Time spent by a client waiting for a lock being released");
	protected CountStatisticImpl deadLockCount = new CountStatisticImpl("DeadLockCount", "", "Number of dead locks detected");

	public EntityBeanStats() {
		// The six inherited counters come first, then the eight entity-specific ones, and
		// getStatisticNames returns names in exactly this order. A statistic left out of this
		// array could still be updated but would be invisible to getStatistic and getStatistics.
		statistics = new Statistic[] {
			createCount, 
			removeCount, 
			invokeCount, 
			discardCount, 
			committedCount, 
			rolledbackCount, 
			readyCount,
			pooledCount,
			cacheHitCount,
			cacheMissCount,
			lockedCount,
			lockWaiterCount,
			lockWaitTime,
			deadLockCount
		};
	}
	
	public RangeStatistic getReadyCount() {
		return readyCount;
	}

	public void addReadyCount() {
		readyCount.add();
	}

	public void removeReadyCount() {
		readyCount.remove();
	}
	
	public RangeStatistic getPooledCount() {
		return pooledCount;
	}

	public void addPooledCount() {
		pooledCount.add();
	}

	public void removePooledCount() {
		pooledCount.remove();
	}
	
	public CountStatistic getCacheHitCount() {
		return cacheHitCount;
	}

	public void addCacheHitCount() {
		cacheHitCount.add();
	}
	
	public CountStatistic getCacheMissCount() {
		return cacheMissCount;
	}
	
	public void addCacheMissCount() {
		cacheMissCount.add();
	}
	
	public RangeStatistic getLockedCount() {
		return lockedCount;
	}
	
	public void addLockedCount() {
		lockedCount.add();
	}
	
	public void removeLockedCount() {
		lockedCount.remove();
	}
	
	public RangeStatistic getLockWaiterCount() {
		return lockWaiterCount;
	}

	public void addLockWaiterCount() {
		lockWaiterCount.add();
	}
	
	public void removeLockWaiterCount() {
		lockWaiterCount.remove();
	}
	
	public TimeStatistic getLockWaitTime() {
		return lockWaitTime;
	}

	/**
	 * The argument is passed straight to addTime with no conversion, so it must already be in the
	 * unit the parameter name gives.
	 */
	public void addLockWaitTime(long millis) {
		lockWaitTime.addTime(millis);
	}
	
	public CountStatistic getDeadLockCount() {
		return deadLockCount;
	}
	
	public void addDeadLockCount() {
		deadLockCount.add();
	}
}
