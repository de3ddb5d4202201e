/*
 * Exposes a JVM's thread count, heap size and uptime as J2EE statistics whose values are read live
 * from the JVM each time a getter is called. Heap low and high water marks are not sampled
 * automatically; they change only when update() is called. When serialized, each inner statistic
 * writes a standalone statistic object in its place, and the JVM reference is transient and left
 * out.
 */
package com.fensalor.server;

import com.fensalor.management.statistics.BoundedRangeStatisticImpl;
import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.management.statistics.StatisticImpl;

import java.io.Serializable;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;

public class JVMStats
    implements javax.management.j2ee.statistics.JVMStats, Serializable
{
    /**
     * Transient, so it is not serialized; the inner statistics stand in for their live values
     * through writeReplace.
     */
    private transient JVM jvm;
    private CountStatistic activeThreadCount;
    private BoundedRangeStatistic heapSize;
    private CountStatistic upTime;

    /**
     * Long.MAX_VALUE marks "no sample yet"; getLowWaterMark reports 0 until update has run at
     * least once.
     */
    private long minHeapSize = Long.MAX_VALUE;
    private long maxHeapSize = 0;

    /**
     * Fixed order (thread count, heap size, uptime) that getStatisticNames and getStatistics
     * follow.
     */
    private Statistic[] statistics;

    public JVMStats(JVM jvm)
    {
        this.jvm = jvm;
        activeThreadCount = new ActiveThreadCount();
        heapSize = new HeapSize();
        upTime = new UpTime();
        statistics = new Statistic[] {
            activeThreadCount,
            heapSize,
            upTime,
        };
    }

    public String[] getStatisticNames()
    {
        String[] names = new String[statistics.length];
        for (int i = 0; i < names.length; ++i)
            names[i] = statistics[i].getName();
        return names;
    }

    public Statistic[] getStatistics()
    {
        // Returns the internal array itself, so a caller that changes its elements changes what
        // this object reports.
        return statistics;
    }

    /**
     * Linear, case-sensitive search by name; returns null when nothing matches, and name must not
     * be null.
     */
    public Statistic getStatistic(String name)
    {
        for (int i = 0; i < statistics.length; ++i) {
            if (name.equals(statistics[i].getName()))
                return statistics[i];
        }
        return null;
    }

    public CountStatistic getActiveThreadCount() { return activeThreadCount; }
    public BoundedRangeStatistic getHeapSize() { return heapSize; }
    /**
     * Each call takes one heap sample and widens the marks: samples 100, 300 and 200 leave low at
     * 100 and high at 300. It is not synchronized.
     */
    public void update()
    {
        long curHeapSize = jvm.getCurrentHeapSize();
        if (curHeapSize > maxHeapSize)
            maxHeapSize = curHeapSize;
        if (curHeapSize < minHeapSize)
            minHeapSize = curHeapSize;
    }
    public CountStatistic getUpTime() { return upTime; }

    private class ActiveThreadCount
        extends StatisticImpl
        implements CountStatistic
    {
        public ActiveThreadCount()
        {
            super("ActiveThreadCount", "", "Number of active JVM threads");
        }

        /**
         * Asks the JVM on each call rather than storing a value.
         */
        public long getCount() { return jvm.getActiveThreadCount(); }

        /**
         * Java serialization writes a CountStatisticImpl built from this statistic in its place.
         */
        private Object writeReplace() { return new CountStatisticImpl(this); }
    }

    private class HeapSize
        extends StatisticImpl
        implements BoundedRangeStatistic
    {
        public HeapSize()
        {
            super("HeapSize", "BYTE", "Size of the JVM's heap");
        }

        public long getLowerBound() { return 0; }
        /**
         * The upper bound is the JVM's total heap, re-read on every call, so it can change between
         * reads.
         */
        public long getUpperBound() { return jvm.getTotalHeapSize(); }
        /**
         * Hides the sentinel by reporting 0 until an update sample exists.
         */
        public long getLowWaterMark() { return minHeapSize == Long.MAX_VALUE ? 0 : minHeapSize; }
        public long getHighWaterMark() { return maxHeapSize; }
        public long getCurrent() { return jvm.getCurrentHeapSize(); }

        private Object writeReplace() { return new BoundedRangeStatisticImpl(this); }
    }

    private class UpTime
        extends StatisticImpl
        implements CountStatistic
    {
        public UpTime()
        {
            super("UpTime", "MILLISECOND", "Amount of time the JVM has been running");
        }

        /**
         * Uptime in milliseconds, read from the JVM each time.
         */
        public long getCount() { return jvm.getUpTime(); }

        private Object writeReplace() { return new CountStatisticImpl(this); }
    }
}
