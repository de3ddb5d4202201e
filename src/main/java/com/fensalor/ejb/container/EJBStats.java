/*
 * Holds the counters shared by every EJB statistics type and answers lookups over the statistics
 * array that a subclass fills in its constructor. Callers bump counters through the add methods,
 * and afterCompletion turns a transaction outcome into a commit or rollback count. Getters hand
 * back the live counter objects, so later adds show through them.
 */
package com.fensalor.ejb.container;

import com.fensalor.management.statistics.CountStatisticImpl;

import java.io.Serializable;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.transaction.Status;

public abstract class EJBStats implements javax.management.j2ee.statistics.EJBStats, Serializable {
	protected CountStatisticImpl createCount = new CountStatisticImpl("CreateCount", "", "Number of times the bean create method was called");
	protected CountStatisticImpl removeCount = new CountStatisticImpl("RemoveCount", "", "Number of times the bean remove method was called");
	protected CountStatisticImpl invokeCount = new CountStatisticImpl("InvokeCount", "", "Number of times the bean business method was called");
	protected CountStatisticImpl discardCount = new CountStatisticImpl("DiscardCount", "", "Number of times the bean being discarded by container");
	protected CountStatisticImpl committedCount = new CountStatisticImpl("CommittedCount", "", "Number of transactions committed");
	protected CountStatisticImpl rolledbackCount = new CountStatisticImpl("RolledbackCount", "", "Number of transactions rolledback");
	/**
	 * Stays null here; each subclass constructor must assign it before getStatistics,
	 * getStatisticNames or getStatistic is called, and its order is the order those methods
	 * report.
	 */
	protected Statistic[] statistics;

	public Statistic[] getStatistics() {
		// The array clone is shallow: callers can reorder their copy without touching this one,
		// but the Statistic objects in it are the same live counters.
		return statistics.clone();
	}

	public String[] getStatisticNames() {
		String[] s = new String[statistics.length];
		for (int i = 0; i < s.length; i++)
			s[i] = statistics[i].getName();
		return s;
	}
	
	public Statistic getStatistic(String statisticName) {
		for (int i = 0; i < statistics.length; i++) {
			// statisticName must not be null, since equals is called on it; an unknown name falls
			// through to null.
			if (statisticName.equals(statistics[i].getName()))
				return statistics[i];
		}
		return null;
	}

	public CountStatistic getCreateCount() {
		return createCount;
	}
	
	public void addCreateCount() {
		createCount.add();
	}

	public CountStatistic getRemoveCount() {
		return removeCount;
	}
	
	public void addRemoveCount() {
		removeCount.add();
	}

	public CountStatistic getInvkeCount() {
		return invokeCount;
	}
	
	public void addInvokeCount() {
		invokeCount.add();
	}

	public CountStatistic getDiscardCount() {
		return discardCount;
	}
	
	public void addDiscardCount() {
		discardCount.add();
	}

	public CountStatistic getCommittedCount() {
		return committedCount;
	}
	
	public CountStatistic getRolledbackCount() {
		return rolledbackCount;
	}
	
	public void addCommittedCount() {
		committedCount.add();
	}
	
	public void addRolledbackCount() {
		rolledbackCount.add();
	}
	
	public void afterCompletion(int status) {
		// Any status other than STATUS_COMMITTED, such as STATUS_ROLLEDBACK or STATUS_UNKNOWN, is
		// counted as a rollback.
		if (status == Status.STATUS_COMMITTED)
			committedCount.add();
		else
			rolledbackCount.add();
	}
}
