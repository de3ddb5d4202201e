/*
 * Adapts a ConnectionPoolStats to the JSR-77 JCA statistics interfaces by delegating every
 * statistic to it. The two factory names are plain fields set by the owner and are not read from
 * the wrapped stats. Serializable so the holder can be handed out through management calls, which
 * requires the wrapped stats to serialise too.
 */
package com.fensalor.connector;

import com.fensalor.connector.cxmgr.ConnectionPoolStats;

import java.io.Serializable;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.JCAConnectionPoolStats;
import javax.management.j2ee.statistics.JCAConnectionStats;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.TimeStatistic;

/**
 * Presents one ConnectionPoolStats as JSR-77 JCA statistics. This object is both the stats holder
 * and the single pool it reports, so every figure comes straight from the wrapped stats.
 */
public class JCAStats implements
        javax.management.j2ee.statistics.JCAStats,
        JCAConnectionPoolStats,
        Serializable
{
    private String connectionFactory;
    /**
     * An object name string, null until setManagedConnectionFactory is called.
     */
    private String managedConnectionFactory;
    private ConnectionPoolStats stats;

    public JCAStats(ConnectionPoolStats stats) {
        this.stats = stats;
    }

    // JCAStats

    public JCAConnectionStats[] getConnections() {
        // Per-connection statistics are not kept, so the array is always empty.
        return new JCAConnectionStats[0];
    }

    public JCAConnectionPoolStats[] getConnectionPools() {
        // The one pool is this object, so a caller walking the pools reads the same figures as the
        // getters below.
        return new JCAConnectionPoolStats[] { this };
    }

    // JCAConnectionStats

    /**
     * Null until setConnectionFactory is called.
     */
    public String getConnectionFactory() {
        return connectionFactory;
    }

    public void setConnectionFactory(String connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public String getManagedConnectionFactory() {
        return managedConnectionFactory;
    }

    public void setManagedConnectionFactory(String managedConnectionFactory) {
        this.managedConnectionFactory = managedConnectionFactory;
    }

    public TimeStatistic getWaitTime() {
        return stats.getWaitTime();
    }

    public TimeStatistic getUseTime() {
        return stats.getUseTime();
    }

    // JCAConnectionPoolStats

    public String[] getStatisticNames() {
        return stats.getStatisticNames();
    }

    public Statistic[] getStatistics() {
        return stats.getStatistics();
    }

    /**
     * Whatever the wrapped stats gives for a name, including an unknown one, is returned
     * unchanged.
     */
    public Statistic getStatistic(String name) {
        return stats.getStatistic(name);
    }

    public CountStatistic getCloseCount() {
        return stats.getCloseCount();
    }

    public CountStatistic getCreateCount() {
        return stats.getCreateCount();
    }

    public BoundedRangeStatistic getFreePoolSize() {
        return stats.getFreePoolSize();
    }

    public BoundedRangeStatistic getPoolSize() {
        return stats.getPoolSize();
    }

    public RangeStatistic getWaitingThreadCount() {
        return stats.getWaitingThreadCount();
    }
}
