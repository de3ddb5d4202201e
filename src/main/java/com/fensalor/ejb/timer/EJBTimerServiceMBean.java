package com.fensalor.ejb.timer;

import com.fensalor.service.ServiceMBean;

/**
 * Management interface of the EJB timer service.
 */
public interface EJBTimerServiceMBean extends ServiceMBean {
    /** How many times a timeout whose transaction rolled back is delivered again. */
    int getMaxRedeliveries();
    void setMaxRedeliveries(int maxRedeliveries);

    /** The delay, in milliseconds, before a rolled-back timeout is delivered again. */
    long getRedeliveryInterval();
    void setRedeliveryInterval(long interval);
}
