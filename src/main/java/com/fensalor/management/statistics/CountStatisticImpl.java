package com.fensalor.management.statistics;

import javax.management.j2ee.statistics.CountStatistic;

/**
 * JSR-77 CountStatistic: a count since the measurement started.
 */
public class CountStatisticImpl extends StatisticImpl implements CountStatistic {
    private long count;

    public CountStatisticImpl(String name, String unit, String description) {
        this(name, unit, description, 0);
    }

    public CountStatisticImpl(String name, String unit, String description, long count) {
        super(name, unit, description);
        this.count = count;
    }

    /**
     * A snapshot of the given statistic.
     */
    public CountStatisticImpl(CountStatistic s) {
        super(s);
        this.count = s.getCount();
    }

    public synchronized long getCount() {
        return count;
    }

    /** Adds one to the count. */
    public synchronized void add() {
        count++;
        sample();
    }

    /** Adds n to the count. */
    public synchronized void add(long n) {
        count += n;
        sample();
    }

    /** Takes one from the count. */
    public synchronized void remove() {
        count--;
        sample();
    }

    public synchronized void reset() {
        super.reset();
        count = 0;
    }

    public String toString() {
        return super.toString() + " count=" + getCount();
    }
}
