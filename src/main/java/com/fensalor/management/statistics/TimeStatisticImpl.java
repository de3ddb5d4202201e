/*
 * Accumulates timings of an operation. Each addTime call raises the count, adds to the total,
 * widens the minimum and maximum, and then stamps the last sample time. Every read and update
 * locks the object, so concurrent addTime calls lose no updates. reset zeroes all four numbers and
 * restarts the times.
 */
package com.fensalor.management.statistics;

import javax.management.j2ee.statistics.TimeStatistic;

/**
 * JSR-77 TimeStatistic: the number of times an operation was timed, with the shortest, the
 * longest and the total time taken.
 */
public class TimeStatisticImpl extends StatisticImpl implements TimeStatistic {
    private long count;
    private long minTime;
    private long maxTime;
    private long totalTime;

    public TimeStatisticImpl(String name, String unit, String description) {
        this(name, unit, description, 0, 0, 0, 0);
    }

    public TimeStatisticImpl(String name, String unit, String description,
                             long count, long minTime, long maxTime, long totalTime) {
        super(name, unit, description);
        this.count = count;
        this.minTime = minTime;
        this.maxTime = maxTime;
        this.totalTime = totalTime;
    }

    /**
     * A snapshot of the given statistic.
     */
    public TimeStatisticImpl(TimeStatistic s) {
        super(s);
        this.count = s.getCount();
        this.minTime = s.getMinTime();
        this.maxTime = s.getMaxTime();
        this.totalTime = s.getTotalTime();
    }

    public synchronized long getCount() {
        return count;
    }

    public synchronized long getMinTime() {
        return minTime;
    }

    public synchronized long getMaxTime() {
        return maxTime;
    }

    public synchronized long getTotalTime() {
        return totalTime;
    }

    /**
     * Records one timed operation.
     */
    public synchronized void addTime(long time) {
        // The count test lets the first timing set the minimum even though minTime starts at 0.
        // After addTime(40), min and max are 40; a following addTime(25) gives min 25, count 2 and
        // total 65.
        if (count == 0 || time < minTime)
            minTime = time;
        if (time > maxTime)
            maxTime = time;
        count++;
        totalTime += time;
        sample();
    }

    public synchronized void reset() {
        super.reset();
        count = 0;
        minTime = 0;
        maxTime = 0;
        totalTime = 0;
    }

    public String toString() {
        return super.toString() + " count=" + getCount() + " min=" + getMinTime()
            + " max=" + getMaxTime() + " total=" + getTotalTime();
    }
}
