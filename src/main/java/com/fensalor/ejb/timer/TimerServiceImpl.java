/*
 * Bridges the bean-facing TimerService calls to the shared EJBTimerService instance, scoping every
 * timer to the caller's container and, for entity beans, its primary key. Each create method
 * validates its arguments and turns a relative duration into an absolute Date from the current
 * clock. It then obtains the service through getAndCheckTimerService, which checks access and
 * running state, and wraps the returned TimerId in a TimerImpl. getTimers asks the service for ids
 * under the same scope and keeps only those whose EJBTimer is still active.
 */
package com.fensalor.ejb.timer;

import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.Context;
import com.fensalor.ejb.container.MethodOp;
import com.fensalor.util.Utils;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.ScheduleExpression;
import javax.ejb.Timer;
import javax.ejb.TimerConfig;
import javax.ejb.TimerService;

/**
 * 实现<code>TimerService</code>接口。
 *
 */
public class TimerServiceImpl implements TimerService {
    /**
     * Context the service was built for; it supplies the container, the access check and, when it
     * is an EntityContext, the primary key that scopes timers.
     */
    private Context context;

    public TimerServiceImpl(Context context) {
        this.context = context;
    }

    /**
     * Single-action timer relative to now; it forwards an interval of 0, the same value the
     * absolute-date single-action overload sends.
     */
    public Timer createTimer(long duration, java.io.Serializable info)
                                throws IllegalArgumentException,
                                       IllegalStateException, EJBException {
        // Zero is accepted and gives an expiration equal to the current time; only negative
        // durations are rejected.
        if (duration < 0) {
            throw new IllegalArgumentException("invalid duration");
        }
        // For example, with the clock at 1,000,000 ms and a duration of 5,000, the expiration is
        // the Date for 1,005,000 ms.
        Date expiration = new Date(System.currentTimeMillis() + duration);
        // Service availability and access are checked only after the arguments pass, so a bad
        // argument raises IllegalArgumentException even when the service is down.
        TimerId id = getAndCheckTimerService().createTimer(getContainer(),
                                                    getPrimaryKey(),
                                                    expiration, 0, info);
        // The caller gets a handle built from the id, not the service's EJBTimer object.
        return new TimerImpl(id);
    }

    /**
     * Repeating timer: first expiration duration ms from now, then the interval is handed to the
     * service unchanged.
     */
    public Timer createTimer(long duration, long interval,
                                    java.io.Serializable info)
                                throws IllegalArgumentException,
                                       IllegalStateException, EJBException {
        if (duration < 0) {
            throw new IllegalArgumentException("invalid initial duration");
        }
        // An interval of 0 passes this check and reaches the service as the same value the
        // single-action overloads use.
        if (interval < 0) {
            throw new IllegalArgumentException("invalid interval duration");
        }
        Date expiration = new Date(System.currentTimeMillis() + duration);
        TimerId id = getAndCheckTimerService().createTimer(getContainer(),
                                                    getPrimaryKey(),
                                                    expiration, interval, info);
        return new TimerImpl(id);
    }

    /**
     * The given date is used as is; a date already past but after the epoch is accepted.
     */
    public Timer createTimer(java.util.Date expiration,
                                    java.io.Serializable info)
                                throws IllegalArgumentException,
                                       IllegalStateException, EJBException {
        // Rejects null and any date before the epoch, whose getTime is negative.
        if (expiration == null || expiration.getTime() < 0) {
            throw new IllegalArgumentException("invalid expiration");
        }
        TimerId id = getAndCheckTimerService().createTimer(getContainer(),
                                                    getPrimaryKey(),
                                                    expiration, 0, info);
        return new TimerImpl(id);
    }

    /**
     * Both the date and the interval are validated before the service is touched.
     */
    public Timer createTimer(java.util.Date expiration, long interval,
                                    java.io.Serializable info)
                                throws IllegalArgumentException,
                                       IllegalStateException, EJBException {
        if (expiration == null || expiration.getTime() < 0) {
            throw new IllegalArgumentException("invalid expiration");
        }
        if (interval < 0) {
            throw new IllegalArgumentException("invalid interval duration");
        }
        TimerId id = getAndCheckTimerService().createTimer(getContainer(),
                                                    getPrimaryKey(),
                                                    expiration, interval, info);
        return new TimerImpl(id);
    }

    /**
     * Builds a new list on each call; it is empty rather than null when no active timers exist for
     * this container and key.
     */
    public Collection<Timer> getTimers() throws IllegalStateException,
                                                EJBException {
        EJBTimerService timerService = getAndCheckTimerService();
        Collection ids = timerService.getTimers(getContainer(), getPrimaryKey());

        List<Timer> timers = Utils.newList();
        for (Iterator it = ids.iterator(); it.hasNext(); ) {
            TimerId id = (TimerId)it.next();
            // An id may no longer resolve to a timer; a null lookup is skipped.
            EJBTimer timer = timerService.getTimer(id);
            if (timer != null) {
                // isActive is read while holding the timer's own monitor.
                synchronized (timer) {
                    if (timer.isActive()) {
                        timers.add(new TimerImpl(id));
                    }
                }
            }
        }

        return timers;
    }

    private Container getContainer() {
        return this.context.getContainer();
    }

    /**
     * Non-entity beans yield null, so their timers are scoped by container alone.
     */
    private Object getPrimaryKey() {
        if (context instanceof EntityContext) {
            return ((EntityContext)context).getPrimaryKey();
        }
        else {
            return null;
        }
    }

    private EJBTimerService getAndCheckTimerService() {
        // Access is checked first, so a call from a disallowed bean method fails here before
        // service availability is considered.
        context.checkAccess(MethodOp.OP_TIMERMETHODS);
        EJBTimerService timerService = EJBTimerService.getInstance();
        if (timerService == null) {
            throw new IllegalStateException("EJB Timer Service is not available");
        }

        // 定时服务必须处于运行状态
        int state = timerService.getState();
        // Any state other than RUNNING raises the same exception and message as a missing service.
        if (state != EJBTimerService.RUNNING) {
            throw new IllegalStateException("EJB Timer Service is not available");
        }
        return timerService;
    }

    public Timer createCalendarTimer(ScheduleExpression sexpr)
                   throws IllegalArgumentException, IllegalStateException, EJBException {
        throw new UnsupportedOperationException();
    }

    public Timer createCalendarTimer(ScheduleExpression sexpr, TimerConfig tconf)
                   throws IllegalArgumentException, IllegalStateException, EJBException {
        throw new UnsupportedOperationException();
    }
    public Timer createIntervalTimer(Date initialExpiration, long intervalDuration, TimerConfig tconf) 
                   throws IllegalArgumentException, IllegalStateException, EJBException {
        throw new UnsupportedOperationException();
    }

    public Timer createIntervalTimer(long initialDuration, long intervalDuration, TimerConfig tconf)  
                   throws IllegalArgumentException, IllegalStateException, EJBException {
        throw new UnsupportedOperationException();
    }
    public Timer createSingleActionTimer(Date expiration, TimerConfig tconf)
                    throws IllegalArgumentException, IllegalStateException, EJBException {
        throw new UnsupportedOperationException();
    }

    public Timer createSingleActionTimer(long duration, TimerConfig tconf)
                    throws IllegalArgumentException, IllegalStateException, EJBException {
        throw new UnsupportedOperationException();
    }
}
