/*
 * Adds a lower and an upper bound to the range statistic. The bounds are only stored and returned:
 * setCurrent and reset come from the range part and never read or move them. Accessors and setters
 * lock the object, and the copying constructor takes a point-in-time snapshot of any
 * BoundedRangeStatistic.
 */
package com.fensalor.management.statistics;

import javax.management.j2ee.statistics.BoundedRangeStatistic;

/**
 * JSR-77 BoundedRangeStatistic: a range statistic with a lower and an upper limit.
 */
public class BoundedRangeStatisticImpl extends RangeStatisticImpl
    implements BoundedRangeStatistic {
    private long lowerBound;
    private long upperBound;

    public BoundedRangeStatisticImpl(String name, String unit, String description) {
        // All five numbers start at zero, so a range of 0 to 0 is reported until the bounds are
        // set.
        this(name, unit, description, 0, 0, 0, 0, 0);
    }

    public BoundedRangeStatisticImpl(String name, String unit, String description,
                                     long lowerBound, long upperBound,
                                     long lowWaterMark, long highWaterMark, long current) {
        super(name, unit, description, lowWaterMark, highWaterMark, current);
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    /**
     * A snapshot of the given statistic.
     */
    public BoundedRangeStatisticImpl(BoundedRangeStatistic s) {
        super(s);
        this.lowerBound = s.getLowerBound();
        this.upperBound = s.getUpperBound();
    }

    public synchronized long getLowerBound() {
        return lowerBound;
    }

    public synchronized long getUpperBound() {
        return upperBound;
    }

    public synchronized void setLowerBound(long lowerBound) {
        this.lowerBound = lowerBound;
    }

    public synchronized void setUpperBound(long upperBound) {
        this.upperBound = upperBound;
    }

    public String toString() {
        return super.toString() + " lower=" + getLowerBound() + " upper=" + getUpperBound();
    }
}
