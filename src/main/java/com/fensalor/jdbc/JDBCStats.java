/*
 * Adapts a connector pool's ConnectionPoolStats to the J2EE JDBC statistics interfaces, passing
 * each pool statistic straight through to it. One object describes one pool and also reports that
 * pool as itself, while per-connection statistics are always empty. The data source name is held
 * separately and stays null until set.
 */
package com.fensalor.jdbc;

import com.fensalor.connector.cxmgr.ConnectionPoolStats;

import java.io.Serializable;

import javax.management.j2ee.statistics.BoundedRangeStatistic;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.JDBCConnectionPoolStats;
import javax.management.j2ee.statistics.JDBCConnectionStats;
import javax.management.j2ee.statistics.RangeStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.TimeStatistic;

public class JDBCStats implements
		javax.management.j2ee.statistics.JDBCStats,
		JDBCConnectionPoolStats,
		Serializable
{
	private String jdbcDataSource;
	private ConnectionPoolStats stats;

	public JDBCStats(ConnectionPoolStats stats)
	{
		// No copy is taken here; each pool getter below asks this wrapped object at call time.
		this.stats = stats;
	}

	// JDBCStats

	public JDBCConnectionStats[] getConnections()
	{
		// No per-connection figures are kept, so an empty array is returned rather than null.
		return new JDBCConnectionStats[0];
	}

	public JDBCConnectionPoolStats[] getConnectionPools()
	{
		// Returns a one-element array holding this object, which is both the JDBCStats and its
		// only pool.
		return new JDBCConnectionPoolStats[] { this };
	}

	public String getJdbcDataSource()
	{
		return jdbcDataSource;
	}

	public void setJdbcDataSource(String jdbcDataSource)
	{
		this.jdbcDataSource = jdbcDataSource;
	}

	// JDBCConnectionPoolStats

	public String[] getStatisticNames()
	{
		return stats.getStatisticNames();
	}

	public Statistic[] getStatistics()
	{
		return stats.getStatistics();
	}

	public Statistic getStatistic(String name)
	{
		return stats.getStatistic(name);
	}

	public TimeStatistic getWaitTime()
	{
		return stats.getWaitTime();
	}

	public TimeStatistic getUseTime()
	{
		return stats.getUseTime();
	}

	public CountStatistic getCloseCount()
	{
		return stats.getCloseCount();
	}

	public CountStatistic getCreateCount()
	{
		return stats.getCreateCount();
	}

	public BoundedRangeStatistic getFreePoolSize()
	{
		return stats.getFreePoolSize();
	}

	public BoundedRangeStatistic getPoolSize()
	{
		return stats.getPoolSize();
	}

	public RangeStatistic getWaitingThreadCount()
	{
		return stats.getWaitingThreadCount();
	}
}
