/*
 * Holds seven statistics about one thread pool and serves them both through typed getters and
 * through the generic Stats lookup by name. ThreadPoolImpl.getStats builds one while holding the
 * pool's lock, so the values describe a single moment. Because the constructor is package-private,
 * only code in this package can create instances.
 */
package com.fensalor.util;

import java.io.Serializable;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;
import javax.management.j2ee.statistics.TimeStatistic;

 public class ThreadPoolStats implements Stats, Serializable
 {
    private BoundedRangeStatistic   poolSize;
    private BoundedRangeStatistic   freePoolSize;
    private BoundedRangeStatistic   queueSize;
    private CountStatistic          createCount;
    private CountStatistic          destroyCount;
    private RangeStatistic          busyCount;
    private TimeStatistic           processedTime;
    
    /**
     * Holds the same seven objects as the fields, in constructor order; getStatisticNames and
     * getStatistics both follow this order.
     */
    private Statistic[]             statistics;
    
    ThreadPoolStats(BoundedRangeStatistic  poolSize,
                    BoundedRangeStatistic  freePoolSize,
                    BoundedRangeStatistic  queueSize,
                    CountStatistic         createCount,
                    CountStatistic         destroyCount,
                    RangeStatistic         busyCount,
                    TimeStatistic          processedTime)
    {
        this.poolSize = poolSize;
        this.freePoolSize = freePoolSize;
        this.queueSize = queueSize;
        this.createCount = createCount;
        this.destroyCount = destroyCount;
        this.busyCount = busyCount;
        this.processedTime = processedTime;
        
        this.statistics = new Statistic[]
                                        {
               poolSize,
               freePoolSize,
               queueSize,
               createCount,
               destroyCount,
               busyCount,
               processedTime
        };
    }
    
    /**
     * Names come from each statistic's own getName, so with the statistics built by ThreadPoolImpl
     * the result starts "PoolSize", "FreePoolSize", "QueueSize".
     */
    public String[] getStatisticNames()
    {
        String[] names = new String[statistics.length];
        for (int i = 0; i < names.length; i++)
        {
            names[i] = statistics[i].getName();
        }
        
        return names;
    }

    public Statistic[] getStatistics()
    {
        // The clone gives the caller a new array, so replacing its entries does not affect this
        // object, but the statistic objects inside are shared.
        return statistics.clone();
    }

    /**
     * A linear scan that returns the first statistic whose name matches exactly. A null name
     * throws NullPointerException from equals, and an unknown name falls through to return null.
     */
    public Statistic getStatistic(String name)
    {
        for (int i = 0; i < statistics.length; i++)
        {
            if (name.equals(statistics[i].getName()))
            {
                return statistics[i];
            }
        }
        
        return null;
    }
    
    public BoundedRangeStatistic getPoolSize()
    {
        return this.poolSize;
    }
    
    public BoundedRangeStatistic getFreePoolSize()
    {
        return this.freePoolSize;
    }
    
    public BoundedRangeStatistic getQueueSize()
    {
        return this.queueSize;
    }
    
    public CountStatistic getCreateCount()
    {
        return this.createCount;
    }
    
    public CountStatistic getDestroyCount()
    {
        return this.destroyCount;
    }
        
    public RangeStatistic getBusyCount()
    {
        return this.busyCount;
    }
    
    public TimeStatistic getProcessedTime()
    {
        return this.processedTime;
    }
 }
