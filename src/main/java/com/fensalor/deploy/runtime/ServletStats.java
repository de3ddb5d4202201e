/*
 * Holds the monitoring statistics for a single servlet: a creation counter, a destruction counter
 * and a service-time statistic. The same three objects sit in the statistics array, which backs
 * the listing and lookup-by-name methods. The add methods update them in place, so a statistic
 * returned earlier reflects later updates.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.management.statistics.CountStatisticImpl;
import com.fensalor.management.statistics.TimeStatisticImpl;

import java.io.Serializable;

import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Statistic;
import javax.management.j2ee.statistics.TimeStatistic;

public class ServletStats implements javax.management.j2ee.statistics.ServletStats, Serializable {
    private CountStatisticImpl createCount;
    private CountStatisticImpl destroyCount;
    private TimeStatisticImpl serviceTime;
    /**
     * Fixed order of createCount, destroyCount, serviceTime; getStatisticNames returns names in
     * this order.
     */
    private Statistic[] statistics; 

    /**
     * Constructs an object that monitors counts for a servlet.
     */
    public ServletStats() {
        createCount = new CountStatisticImpl("CreateCount", "", "Number of times the servlet is created");
        destroyCount = new CountStatisticImpl("DestroyCount", "", "Number of times the servlet is destroyed");
        serviceTime = new TimeStatisticImpl("ServiceTime", "MILLISECOND",
                "Execution time of the servlets service method");
        statistics = new Statistic[] {
            createCount, destroyCount, serviceTime};
    }
    public String[] getStatisticNames() {
        String[] names = new String[statistics.length];
        for (int i = 0; i < names.length; i++)
            names[i] = statistics[i].getName();
        return names;
    }

    public javax.management.j2ee.statistics.Statistic[] getStatistics() {
        // Shallow copy: callers may change the returned array without affecting this one, but the
        // statistic objects themselves are shared.
        return statistics.clone();
    }
    
    public javax.management.j2ee.statistics.Statistic getStatistic(String name) {
        for (int i = 0; i < statistics.length; i++) {
            // Exact, case-sensitive match on names such as "CreateCount"; a null name throws
            // NullPointerException, and an unknown name yields null.
            if (name.equals(statistics[i].getName()))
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
    
    public CountStatistic getDestroyCount() {
        return destroyCount;
    }

    public void addDestroyCount() {
        destroyCount.add();
    }
    
    public TimeStatistic getServiceTime() {
        return serviceTime;
    }

    public void addServiceTime(long us) {
        serviceTime.addTime(us);
    }
}
