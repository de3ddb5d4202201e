package com.fensalor.transaction;

import com.fensalor.service.ServiceMBean;

import javax.management.j2ee.statistics.JTAStats;
import javax.management.openmbean.CompositeData;

/**
 * Management interface of the transaction service: its settings, counters and statistics.
 */
public interface TransactionServiceMBean extends ServiceMBean {
    /** Stringified reference of a remote transaction factory; empty for the local one. */
    public String getInitServiceRef();
    public void setInitServiceRef(String val);

    /** Timeout of new transactions, in seconds (0: none). */
    public int getDefaultTimeout();
    public void setDefaultTimeout(int val);

    /** Whether prepared transactions are logged under logs/tx for recovery. */
    public boolean getEnableTxLog();
    public void setEnableTxLog(boolean val);

    /** How long recovery retries an unreachable resource, in seconds. */
    public int getRetryTimeout();
    public void setRetryTimeout(int val);

    /** Seconds between recovery retries. */
    public int getRetryInterval();
    public void setRetryInterval(int val);

    /** "commit" or "rollback": the outcome of an in-doubt transaction once the retries end. */
    public String getHeuristicDecision();
    public void setHeuristicDecision(String val);

    /** Prefix of the branch qualifiers of this server's transactions. */
    public String getTxServerID();
    public void setTxServerID(String val);

    public long getActiveCount();
    public long getCommittedCount();
    public long getRolledbackCount();
    public long getTimedOutCount();
    public long getTransactionCount();
    public long getMinTransactionTime();
    public long getMaxTransactionTime();
    public long getTotalTransactionTime();
    public long getAverageTransactionTime();
    public long getNeedRecoveredStandaloneXAResourceCount();
    public long getRolledbackStandaloneXAResourceCount();
    public long getForgottenStandaloneXAResourceCount();
    public long getNeedRecoveredTxCount();
    public long getCommittedRecoveredTxCount();
    public long getRolledbackRecoveredTxCount();
    public long getIndoubtRecoveredTxCount();
    public long getResolvedIndoubtTxCount();
    public long getFailingRecoveredTxCount();
    public long getSuccessfulRecoveredTxCount();

    public JTAStats getStats();
    public CompositeData getStatsData();
}
