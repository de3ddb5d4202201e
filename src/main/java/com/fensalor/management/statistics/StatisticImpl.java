package com.fensalor.management.statistics;

import java.io.Serializable;

import javax.management.j2ee.statistics.Statistic;

/**
 * JSR-77 Statistic: name, unit, description, the time of the first and of the last sample.
 */
public class StatisticImpl implements Statistic, Serializable {
    private String name;
    private String unit;
    private String description;
    protected long startTime;
    protected long lastSampleTime;

    public StatisticImpl(String name, String unit, String description) {
        this.name = name;
        this.unit = unit;
        this.description = description;
        this.startTime = System.currentTimeMillis();
        this.lastSampleTime = startTime;
    }

    /**
     * Copies the name, unit, description and times of the given statistic.
     */
    protected StatisticImpl(Statistic s) {
        this(s.getName(), s.getUnit(), s.getDescription());
        this.startTime = s.getStartTime();
        this.lastSampleTime = s.getLastSampleTime();
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public String getDescription() {
        return description;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLastSampleTime() {
        return lastSampleTime;
    }

    /**
     * Records that a sample was taken now.
     */
    protected void sample() {
        lastSampleTime = System.currentTimeMillis();
    }

    /**
     * Starts the statistic afresh from now.
     */
    public void reset() {
        startTime = System.currentTimeMillis();
        lastSampleTime = startTime;
    }

    public String toString() {
        return getName() + "[" + getDescription() + "]";
    }
}
