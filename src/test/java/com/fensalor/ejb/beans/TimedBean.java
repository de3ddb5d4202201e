/*
 * start creates a single-action timer through the timer service, and the container later calls
 * timeout with it. timeout prints the timer's info, except for the first "rollback" timer, which
 * marks its transaction for rollback instead.
 */
package com.fensalor.ejb.beans;

import javax.annotation.Resource;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerService;

/** Timers; a timer named "rollback" rolls its first timeout back. */
@Stateless
public class TimedBean implements Timed {
    /**
     * Static, so it is shared by all pooled instances; once set, the container's retry of the
     * rolled-back timeout takes the normal printing path.
     */
    private static boolean rolledBack;

    @Resource
    SessionContext ctx;

    @Resource
    TimerService timers;

    public void start(long ms, String info) {
        timers.createTimer(ms, info);
    }

    @Timeout
    public void timeout(Timer t) {
        if (t.getInfo().equals("rollback") && !rolledBack) {
            rolledBack = true;
            System.out.println("EJBTEST timeout rolled back " + t.getInfo());
            ctx.setRollbackOnly();
            return;
        }
        System.out.println("EJBTEST timeout " + t.getInfo());
    }
}
