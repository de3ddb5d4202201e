package com.fensalor.ejb.timer;

import com.fensalor.ejb.container.Container;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.TimerTask;

/**
 * A live timer of the timer service. Its state goes from created to scheduled, then delivered
 * when it fires, and cancelled at the end; a redelivery or the next period schedules it again.
 * The service changes the state while holding the lock on this object.
 */
final class EJBTimer {
    private static final int CREATED   = 0;
    private static final int SCHEDULED = 1;
    private static final int DELIVERED = 2;
    private static final int CANCELLED = 3;

    TimerId timerId;
    private Container container;
    private Object pkey;
    private Date initialExpiration;
    private Date expiration;
    private long intervalDuration;
    private Serializable info;

    private int state = CREATED;
    private TimerTask timerTask;
    private int redeliveries;

    EJBTimer(TimerId timerId, Container container, Object pkey, Date expiration,
             long interval, Serializable info) {
        this.timerId = timerId;
        this.container = container;
        this.pkey = pkey;
        this.initialExpiration = expiration;
        this.expiration = expiration;
        this.intervalDuration = interval;
        this.info = info;
    }

    TimerId getTimerId() {
        return timerId;
    }

    Container getContainer() {
        return container;
    }

    void setContainer(Container container) {
        this.container = container;
    }

    Object getPrimaryKey() {
        return pkey;
    }

    Serializable getInfo() {
        return info;
    }

    /** The time of the next (or current) delivery. */
    Date getExpiration() {
        return expiration;
    }

    Date getInitialExpiration() {
        return initialExpiration;
    }

    long getIntervalDuration() {
        return intervalDuration;
    }

    boolean isPeriodic() {
        return intervalDuration > 0;
    }

    /**
     * The snapshot written to the timer store; key and info are serialized through the container.
     */
    TimerData getTimerData() throws IOException {
        return new TimerData(timerId, container.getName(),
                             container.serializeObject(pkey), initialExpiration,
                             intervalDuration, container.serializeObject(info));
    }

    /** A first schedule, or the next period: the redelivery count starts again. */
    void scheduled(TimerTask task, Date expiration) {
        this.timerTask = task;
        this.expiration = expiration;
        this.redeliveries = 0;
        this.state = SCHEDULED;
    }

    /** A new delivery after a rolled-back timeout. */
    void rescheduled(TimerTask task, Date expiration) {
        this.timerTask = task;
        this.expiration = expiration;
        this.redeliveries++;
        this.state = SCHEDULED;
    }

    void delivered() {
        this.timerTask = null;
        this.state = DELIVERED;
    }

    void cancelled() {
        this.state = CANCELLED;
    }

    boolean isCreated() {
        return state == CREATED;
    }

    boolean isScheduled() {
        return state == SCHEDULED;
    }

    boolean isDelivered() {
        return state == DELIVERED;
    }

    boolean isCancelled() {
        return state == CANCELLED;
    }

    /** A timer can be used by the bean until it is cancelled. */
    boolean isActive() {
        return state != CANCELLED;
    }

    TimerTask getTimerTask() {
        return timerTask;
    }

    int getRedeliveries() {
        return redeliveries;
    }
}
