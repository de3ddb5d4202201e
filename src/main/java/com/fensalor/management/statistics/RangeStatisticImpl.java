package com.fensalor.management.statistics;

import javax.management.j2ee.statistics.RangeStatistic;

/**
 * JSR-77 RangeStatistic: a current value with its lowest and highest values since the
 * measurement started.
 */
public class RangeStatisticImpl extends StatisticImpl implements RangeStatistic {
    protected long lowWaterMark;
    protected long highWaterMark;
    protected long current;

    public RangeStatisticImpl(String name, String unit, String description) {
        this(name, unit, description, 0, 0, 0);
    }

    public RangeStatisticImpl(String name, String unit, String description,
                              long lowWaterMark, long highWaterMark, long current) {
        super(name, unit, description);
        this.lowWaterMark = lowWaterMark;
        this.highWaterMark = highWaterMark;
        this.current = current;
    }

    /**
     * A snapshot of the given statistic.
     */
    public RangeStatisticImpl(RangeStatistic s) {
        super(s);
        this.lowWaterMark = s.getLowWaterMark();
        this.highWaterMark = s.getHighWaterMark();
        this.current = s.getCurrent();
    }

    public synchronized long getLowWaterMark() {
        return lowWaterMark;
    }

    public synchronized long getHighWaterMark() {
        return highWaterMark;
    }

    public synchronized long getCurrent() {
        return current;
    }

    /** Adds one to the current value. */
    public synchronized void add() {
        setCurrent(current + 1);
    }

    /** Takes one from the current value. */
    public synchronized void remove() {
        setCurrent(current - 1);
    }

    /**
     * Sets the current value and moves the water marks to take it in.
     */
    public synchronized void setCurrent(long value) {
        current = value;
        if (value > highWaterMark)
            highWaterMark = value;
        if (value < lowWaterMark)
            lowWaterMark = value;
        sample();
    }

    /**
     * Starts afresh: both water marks become the current value.
     */
    public synchronized void reset() {
        super.reset();
        lowWaterMark = current;
        highWaterMark = current;
    }

    public String toString() {
        return super.toString() + " low=" + getLowWaterMark() + " high=" + getHighWaterMark()
            + " current=" + getCurrent();
    }
}
