/*
 * Collects JTA statistics in fourteen count statistics and one time statistic, each created once
 * with its name, unit and description and never replaced. The same objects sit both in their own
 * fields and in the statistics array, so the typed getters, the name lookup and the array view all
 * expose the live objects that the add and remove methods update. Ending a transaction goes
 * through addTransactionTime, which picks the committed or rolled-back counter from the final
 * status and adds the duration to the shared time statistic.
 */
package com.fensalor.transaction.ots;

import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.management.statistics.TimeStatisticImpl;

import java.io.Serializable;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.JTAStats;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.TimeStatistic;

import org.omg.CosTransactions.Status;

/**
 * Serialization writes each statistic once: the array and the fields reference the same objects,
 * and Java serialization keeps shared references within one graph, so after deserialization they
 * still point to the same instances.
 */
public class TransactionStats implements JTAStats, Serializable {
    private CountStatisticImpl activeCount = new CountStatisticImpl("ActiveCount", "", "Number of active transactions");
    private CountStatisticImpl committedCount = new CountStatisticImpl("CommittedCount", "", "Number of committed transactions");
    private CountStatisticImpl rolledbackCount = new CountStatisticImpl("RolledbackCount", "", "Number of rolledback transactions");
    private CountStatisticImpl timedOutCount = new CountStatisticImpl("TimedOutCount", "", "Number of timed out transactions");
    private TimeStatisticImpl transactionTime = new TimeStatisticImpl("TransactionTime", "MILLISECOND", "Transaction time");
    private CountStatisticImpl needRecoveredStandaloneXAResourceCount = new CountStatisticImpl("NeedRecoveredStandaloneXAResourceCount", "", "Number of need to be recovered standalone XAResources");
    private CountStatisticImpl rolledbackStandaloneXAResourceCount = new CountStatisticImpl("RolledbackStandaloneXAResourceCount", "", "Number of rolledback standalone XAResources");
    private CountStatisticImpl forgottenStandaloneXAResourceCount = new CountStatisticImpl("ForgottenStandaloneXAResourceCount", "", "Number of forgotten standalone XAResources");
    private CountStatisticImpl needRecoveredTxCount = new CountStatisticImpl("NeedRecoveredTxCount", "", "Number of need to be recovered transactions");
    private CountStatisticImpl committedRecoveredTxCount = new CountStatisticImpl("CommittedRecoveredTxCount", "", "Number of committed recovered transactions");
    private CountStatisticImpl rolledbackRecoveredTxCount = new CountStatisticImpl("RolledbackRecoveredTxCount", "", "Number of rolledback recovered transactions");
    private CountStatisticImpl indoubtRecoveredTxCount = new CountStatisticImpl("IndoubtRecoveredTxCount", "", "Number of indoubt recovered transactions");
    private CountStatisticImpl resolvedIndoubtTxCount = new CountStatisticImpl("ResolvedIndoubtTxCount", "", "Number of resolved indoubt transactions");
    private CountStatisticImpl failingRecoveredTxCount = new CountStatisticImpl("FailingRecoveredTxCount", "", "Number of failing recovered transactions");
    private CountStatisticImpl successfulRecoveredTxCount = new CountStatisticImpl("SuccessfulRecoveredTxCount", "", "Number of successful recovered transactions");
    
    /**
     * This order sets the order of getStatisticNames and getStatistics; a new statistic must be
     * added both as a field and here, or the name lookup and the listings will not see it.
     */
    private Statistic[] statistics = {activeCount, committedCount, rolledbackCount, timedOutCount, transactionTime, needRecoveredStandaloneXAResourceCount, rolledbackStandaloneXAResourceCount, forgottenStandaloneXAResourceCount, needRecoveredTxCount, committedRecoveredTxCount, rolledbackRecoveredTxCount, indoubtRecoveredTxCount, resolvedIndoubtTxCount, failingRecoveredTxCount, successfulRecoveredTxCount};
    
    /**
     * Builds the names afresh on each call, with index i matching index i of getStatistics.
     */
    public String[] getStatisticNames() {
        String[] names = new String[statistics.length];
        for ( int i = 0; i < names.length; i++ ) {
            names[i] = statistics[i].getName();
        }
        return names;
    }
    
    /**
     * Clones only the array: callers can reorder or overwrite their copy without touching this
     * object, but its elements are the live statistic objects.
     */
    public Statistic[] getStatistics() {
        return statistics.clone();
    }
    
    /**
     * Linear search by exact, case-sensitive name that returns the first match, or null for an
     * unknown name; a null name throws NullPointerException because equals is called on it. For
     * example, "TimedOutCount" returns timedOutCount.
     */
    public Statistic getStatistic(String name) {
        for ( int i = 0; i < statistics.length; i++ ) {
            if ( name.equals(statistics[i].getName()) ) {
                return statistics[i];
            }
        }
        return null;
    }
    
    /**
     * These getters hand out the live statistics, not snapshots, so a later add is visible through
     * a reference obtained earlier.
     */
    public CountStatistic getActiveCount() {
        return activeCount;
    }
    
    public CountStatistic getCommittedCount() {
        return committedCount;
    }
    
    public CountStatistic getRolledbackCount() {
        return rolledbackCount;
    }
    
    public CountStatistic getTimedOutCount() {
        return timedOutCount;
    }

    public TimeStatistic getTransactionTime() {
        return transactionTime;
    }
    
    public CountStatistic getNeedRecoveredStandaloneXAResourceCount() {
        return needRecoveredStandaloneXAResourceCount;
    }
    
    public CountStatistic getRolledbackStandaloneXAResourceCount() {
        return rolledbackStandaloneXAResourceCount;
    }
    
    public CountStatistic getForgottenStandaloneXAResourceCount() {
        return forgottenStandaloneXAResourceCount;
    }
    
    public CountStatistic getNeedRecoveredTxCount() {
        return needRecoveredTxCount;
    }
    
    public CountStatistic getCommittedRecoveredTxCount() {
        return committedRecoveredTxCount;
    }
    
    public CountStatistic getRolledbackRecoveredTxCount() {
        return rolledbackRecoveredTxCount;
    }
    
    public CountStatistic getIndoubtRecoveredTxCount() {
        return indoubtRecoveredTxCount;
    }
    
    public CountStatistic getResolvedIndoubtTxCount() {
        return resolvedIndoubtTxCount;
    }
    
    public CountStatistic getFailingRecoveredTxCount() {
        return failingRecoveredTxCount;
    }
    
    public CountStatistic getSuccessfulRecoveredTxCount() {
        return successfulRecoveredTxCount;
    }
    
    public void addActiveCount() {
        activeCount.add();
    }
    
    public void removeActiveCount() {
        activeCount.remove();
    }
    
    public void addTimedOutCount() {
        timedOutCount.add();
    }
    
    /**
     * Only a committed or rolled-back status is recorded: each adds one to its counter and adds
     * the time to transactionTime. Any other status falls through the switch and records neither a
     * count nor a time. The time is passed on as given, and the timer declares MILLISECOND as its
     * unit; for example, _StatusCommitted with 250 raises committedCount and adds 250 to the time.
     */
    public void addTransactionTime(Status status, long time) {
        switch ( status.value() ) {
            case Status._StatusCommitted:
                committedCount.add();
                transactionTime.addTime(time);
                break;
                
            case Status._StatusRolledBack:
                rolledbackCount.add();
                transactionTime.addTime(time);
                break;                
        }
    }
    
    /**
     * The recovery counters below only grow through add; nothing in this class lowers them.
     */
    public void addNeedRecoveredStandaloneXAResourceCount() {
        needRecoveredStandaloneXAResourceCount.add();
    }

    public void addRolledbackStandaloneXAResourceCount() {
        rolledbackStandaloneXAResourceCount.add();
    }

    public void addForgottenStandaloneXAResourceCount() {
        forgottenStandaloneXAResourceCount.add();
    }

    public void addNeedRecoveredTxCount() {
        needRecoveredTxCount.add();
    }

    public void addCommittedRecoveredTxCount() {
        committedRecoveredTxCount.add();
    }

    public void addRolledbackRecoveredTxCount() {
        rolledbackRecoveredTxCount.add();
    }

    public void addIndoubtRecoveredTxCount() {
        indoubtRecoveredTxCount.add();
    }

    public void addResolvedIndoubtTxCount() {
        resolvedIndoubtTxCount.add();
    }

    public void addFailingRecoveredTxCount() {
        failingRecoveredTxCount.add();
    }

    public void addSuccessfulRecoveredTxCount() {
        successfulRecoveredTxCount.add();
    }
}
