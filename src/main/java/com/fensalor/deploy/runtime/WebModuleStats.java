/*
 * Holds HTTP session statistics for a web module as a J2EE management Stats object: a range
 * statistic for live sessions, and count statistics for creates, invalidations and accesses. The
 * same four objects sit in a fixed array, and the name list, the full list and the lookup by name
 * all read from that array. The add and remove methods update the objects in place.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.management.statistics.RangeStatisticImpl;

import java.io.Serializable;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.Stats;

public class WebModuleStats implements Stats,Serializable {
    private RangeStatisticImpl sessionCount = new RangeStatisticImpl("SessionCount","",
                            "Number of active HTTP sessions");
    private CountStatisticImpl sessionCreateCount = new CountStatisticImpl("SessionCreateCount","",
                            "Number of times an HTTP session is created");
    private CountStatisticImpl sessionInvalidateCount = new CountStatisticImpl("SessionInvalidateCount","",
                            "Number of times an HTTP session is invalidated");
    private CountStatisticImpl sessionAccessCount = new CountStatisticImpl("SessionAccessCount","",
                            "Number of times an HTTP session is accessed");

    /**
     * Holds the same objects as the fields, so an update through a field shows up in every list.
     * The array order sets the order of names and statistics.
     */
    private Statistic[] statistics =
        new Statistic[] {
            sessionCount, sessionCreateCount, sessionInvalidateCount, sessionAccessCount
        };

    public WebModuleStats() {
    }

    public String[] getStatisticNames() {
        String[] names = new String[statistics.length];
        for (int i = 0; i < names.length; i++)
            names[i] = statistics[i].getName();
        return names;
    }

    public Statistic[] getStatistics() {
        // The array is copied but the statistics in it are shared, so callers see live values.
        return statistics.clone();
    }

    /**
     * A linear search by name. "SessionAccessCount" returns sessionAccessCount, an unknown name
     * returns null, and a null name throws NullPointerException.
     */
    public Statistic getStatistic(String name) {
        for (int i = 0; i < statistics.length; i++)
            if (name.equals(statistics[i].getName()))
                return statistics[i];
        return null;
    }

    public RangeStatistic getSessionCount() {
        return sessionCount;
    }

    public void addSessionCount() {
        sessionCount.add();
    }

    public void removeSessionCount() {
        sessionCount.remove();
    }

    public CountStatistic getSessionCreateCount() {
        return sessionCreateCount;
    }

    public void addSessionCreateCount() {
        sessionCreateCount.add();
    }

    public CountStatistic getSessionInvalidateCount() {
        return sessionInvalidateCount;
    }

    public void addSessionInvalidateCount() {
        sessionInvalidateCount.add();
    }

    public CountStatistic getSessionAccessCount() {
        return sessionAccessCount;
    }

    public void addSessionAccessCount() {
        sessionAccessCount.add();
    }
}
