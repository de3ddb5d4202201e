/*
 * javax.ejb.Timer view that holds only a TimerId and looks up the live timer through
 * EJBTimerService on every call. getAndCheckTimer applies the calling rules first, so each
 * supported operation fails the same way when the service is not running, the call is outside a
 * bean invocation, or the timer is gone or inactive. Handles carry the same id and build a new
 * TimerImpl after the same checks. getSchedule, isCalendarTimer and isPersistent throw
 * UnsupportedOperationException.
 */
package com.fensalor.ejb.timer;

import com.fensalor.ejb.container.EJBInvocation;
import com.fensalor.ejb.container.MethodOp;
import com.fensalor.invocation.Invocation;
import com.fensalor.invocation.InvocationContext;

import java.io.Serializable;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.ScheduleExpression;
import javax.ejb.Timer;
import javax.ejb.TimerHandle;

public class TimerImpl implements Timer {
    private TimerId timerId;

    TimerImpl(TimerId timerId) {
        this.timerId = timerId;
    }

    public void cancel() throws IllegalStateException,
            NoSuchObjectLocalException, EJBException {
        // The checks run first so an invalid call fails before the service is asked to cancel.
        getAndCheckTimer(timerId);
        EJBTimerService ejbTimerSvc = EJBTimerService.getInstance();
        if (ejbTimerSvc != null)
            ejbTimerSvc.cancelTimer(timerId);
    }

    public long getTimeRemaining() throws IllegalStateException,
            NoSuchObjectLocalException, EJBException {
        Date nextTimeout = getNextTimeout();
        // Negative once the timeout has passed: a next timeout 1000 ms ago gives -1000.
        return nextTimeout.getTime() - System.currentTimeMillis();
    }

    public Date getNextTimeout() throws IllegalStateException,
            NoSuchObjectLocalException, EJBException {
        EJBTimer timer = getAndCheckTimer(timerId);
        return timer.getExpiration();
    }

    public ScheduleExpression getSchedule() throws IllegalStateException,
            NoSuchObjectLocalException, EJBException {
        throw new UnsupportedOperationException();
    }

    public boolean isCalendarTimer() throws IllegalStateException,
            NoSuchObjectLocalException, EJBException {
        throw new UnsupportedOperationException();
    }

    public boolean isPersistent() throws IllegalStateException,
            NoSuchObjectLocalException, EJBException {
        throw new UnsupportedOperationException();
    }

    public Serializable getInfo() throws IllegalStateException,
            NoSuchObjectLocalException, EJBException {
        EJBTimer timer = getAndCheckTimer(timerId);
        return timer.getInfo();
    }

    public TimerHandle getHandle() throws IllegalStateException,
            NoSuchObjectLocalException, EJBException {
        getAndCheckTimer(timerId);
        return new TimerHandleImpl(timerId);
    }

    /**
     * Equality and hashing rest only on the id, so two views of the same timer compare equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof TimerImpl) {
            TimerImpl timer = (TimerImpl) obj;
            return timerId.equals(timer.timerId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return timerId.hashCode();
    }

    /**
     * Checks run in this order: service running, current invocation is an EJBInvocation, timer
     * methods allowed for its invocation type, timer found, timer active.
     */
    static EJBTimer getAndCheckTimer(TimerId id) throws IllegalStateException,
            NoSuchObjectLocalException {
        EJBTimerService ejbTimerSvc = EJBTimerService.getInstance();
        if (ejbTimerSvc == null || ejbTimerSvc.getState() != EJBTimerService.RUNNING)
            throw new IllegalStateException("EJB Timer Service is not available");

        Invocation inv = InvocationContext.currentInvocation();
        if (!(inv instanceof EJBInvocation))
            throw new IllegalStateException("Operation not allowed");

        EJBInvocation ejbInv = (EJBInvocation) inv;
        // The container decides whether timer methods may be called for this kind of invocation.
        ejbInv.container.checkAccess(ejbInv.invokeType, MethodOp.OP_TIMERMETHODS);
        EJBTimer timer = ejbTimerSvc.getTimer(id);
        if (timer == null)
            throw new NoSuchObjectLocalException("Timer no longer exists");
        // The active state is read under the timer's monitor, the same lock the service holds
        // while changing it.
        synchronized (timer) {
            if (!timer.isActive())
                throw new NoSuchObjectLocalException(
                    "Timer has expired or has been cancelled");
        }
        return timer;
    }

    private static class TimerHandleImpl implements TimerHandle {
        private TimerId timerId;

        public TimerHandleImpl(TimerId timerId) {
            this.timerId = timerId;
        }

        /**
         * Validates before building the timer, so a handle to a removed timer fails with
         * NoSuchObjectLocalException.
         */
        public Timer getTimer() throws IllegalStateException,
                NoSuchObjectLocalException, EJBException {
            getAndCheckTimer(timerId);
            return new TimerImpl(timerId);
        }

        public boolean equals(Object obj) {
            if (obj instanceof TimerHandleImpl) {
                TimerHandleImpl timerHandle = (TimerHandleImpl) obj;
                return timerId.equals(timerHandle.timerId);
            }
            return false;
        }

        @Override
        public int hashCode() {
            return timerId.hashCode();
        }
    }
}
