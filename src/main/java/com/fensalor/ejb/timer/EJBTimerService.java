/*
 * Runs EJB timers: each timer is created for a timed container, kept in a shared map keyed by
 * TimerId, written to a TimerStore, and fired by an EJBTimerTask on the shared scheduler, which
 * hands delivery to the EJB thread pool. startService loads stored entries as raw TimerData, and
 * getTimer turns each into a live EJBTimer the first time it is asked for. When a transaction is
 * active, an EJBTimerSync finishes creation and cancellation after commit or rollback; otherwise
 * they take effect at once. Changes to one timer's state are made while holding that timer's
 * monitor.
 */
package com.fensalor.ejb.timer;

import com.fensalor.ejb.EJBService;
import com.fensalor.ejb.container.Container;
import com.fensalor.ejb.container.EJBManager;
import com.fensalor.server.Config;
import com.fensalor.service.Service;
import com.fensalor.service.ServiceIgnoredException;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.ejb.EJBException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

public class EJBTimerService extends Service implements EJBTimerServiceMBean {
    public static final String SERVICE_NAME = "EJBTimer";
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);
    /**
     * These defaults also replace any zero or negative value passed to the MBean setters.
     */
    public static final int MAX_REDELIVERIES = 1;
    public static final long REDELIVERY_INTERVAL = 5000L;

    private int maxRedeliveries = MAX_REDELIVERIES;
    private long redeliveryInterval = REDELIVERY_INTERVAL;
    private static final String TIMER_STORE_FILE = "store/ejb/timers.db";
    private TimerStore timerStore;
    /**
     * Values are either TimerData not yet restored or live EJBTimer objects; steps that read and
     * then replace an entry lock the map itself.
     */
    private Map<TimerId, Object> timers = Utils.synchronizedMap();
    private EJBManager ejbManager;

    public EJBTimerService() {
        super(SERVICE_NAME);
    }

    protected ObjectName getObjectName(MBeanServer mbs, ObjectName oname) {
        return OBJECT_NAME;
    }

    public static EJBTimerService getInstance() {
        return (EJBTimerService) Config.getService(OBJECT_NAME);
    }

    public int getMaxRedeliveries() {
        return maxRedeliveries;
    }

    public void setMaxRedeliveries(int maxRedeliveries) {
        // Setting 0 or a negative count gives MAX_REDELIVERIES, so the limit is never below 1.
        if (maxRedeliveries <= 0)
            maxRedeliveries = MAX_REDELIVERIES;

        int oldMaxRedeliveries = this.maxRedeliveries;
        this.maxRedeliveries = maxRedeliveries;
        String attrName = "MaxRedeliveries";
        String attrType = "java.lang.Integer";
        // The old and new values are boxed for the JMX attribute change notification.
        sendAttributeChangeNotification(attrName, attrType,
                                        new Integer(oldMaxRedeliveries),
                                        new Integer(maxRedeliveries));
    }

    public long getRedeliveryInterval() {
        return redeliveryInterval;
    }

    public void setRedeliveryInterval(long interval) {
        // Setting 0 or a negative interval gives REDELIVERY_INTERVAL of 5000 ms.
        if (interval <= 0)
            interval = REDELIVERY_INTERVAL;

        long oldInterval = this.redeliveryInterval;
        this.redeliveryInterval = interval;
        String attrName = "RedeliveryInterval";
        String attrType = "java.lang.Long";
        sendAttributeChangeNotification(attrName, attrType,
                                        new Long(oldInterval),
                                        new Long(interval));
    }

    protected void initService() throws Exception {
        // The service is skipped when there is no EJB service or when javax.ejb.TimerService
        // cannot be loaded. Every service is initialized before the first one starts, so the EJB
        // manager is taken at start.
        if (EJBService.getInstance() == null)
            throw new ServiceIgnoredException();
        try {
            Class.forName("javax.ejb.TimerService");
        } catch (ClassNotFoundException e) {
            throw new ServiceIgnoredException();
        }
        if (servicePriority == null)
            servicePriority = "L";
    }

    protected void startService() throws Exception {
        ejbManager = EJBService.getEJBManager();
        File file = Config.getFile(TIMER_STORE_FILE);
        // Creates the store directory on first start so FileTimerStore can open its file there.
        file.getParentFile().mkdirs();
        timerStore = new FileTimerStore(file);
        // Stored timers are only loaded as TimerData here and none is scheduled; getTimer restores
        // them. The containsKey check keeps an entry already in the map from being overwritten.
        for (TimerData timerData : timerStore.getTimers()) {
            TimerId timerId = timerData.getTimerId();
            if (!timers.containsKey(timerId))
                timers.put(timerId, timerData);
        }
    }

    protected void stopService() throws Exception {
        if (timerStore != null) {
            // Clearing the field after close means a second stop does not close the store again.
            timerStore.close();
            timerStore = null;
        }
    }

    /**
     * Fails with EJBException when the container has no timeout callback.
     */
    TimerId createTimer(Container container, Object pkey, Date expiration,
            long interval, Serializable info) {
        if (!container.isTimedObject()) {
            throw new EJBException("The EJB class must have a " +
                "Timeout callback method or implement javax.ejb.TimedObject");
        }
        TimerId timerId = new TimerId();
        EJBTimer timer = new EJBTimer(timerId, container, pkey, expiration,
                                      interval, info);
        try {
            // The timer goes into the map and the store before any scheduling, so getTimer finds
            // it when scheduleTimer or the sync runs.
            timers.put(timerId, timer);
            timerStore.addTimer(timerId, timer.getTimerData());
            Transaction tx = Config.getTransactionManager().getTransaction();
            // Inside a transaction the first schedule waits for commit, and EJBTimerSync destroys
            // the timer on rollback instead.
            if (tx != null) {
                tx.registerSynchronization(
                    new EJBTimerSync(timerId, expiration));
            } else {
                scheduleTimer(timerId, expiration);
            }
            return timerId;
        } catch (Exception e) {
            // Any failure removes the timer from map and store before the error is rethrown, so no
            // half-created timer remains.
            destroyTimer(timerId);
            throw new EJBException(e);
        }
    }

    EJBTimer getTimer(TimerId id) {
        // Locking the map makes the check and the restore one step, so two threads asking for the
        // same stored id don't each build an EJBTimer.
        synchronized (timers) {
            Object obj = timers.get(id);
            if (obj instanceof TimerData)
                return restoreTimer(id, (TimerData) obj);
            else
                return (EJBTimer) obj;
        }
    }

    /**
     * On failure, such as TimerData.getTimer throwing because the container is gone, the entry is
     * dropped from map and store and null is returned, which every caller treats as an absent
     * timer.
     */
    private EJBTimer restoreTimer(TimerId id, TimerData data) {
        try {
            EJBTimer timer = data.getTimer();
            timers.put(id, timer);
            return timer;
        } catch (Exception e) {
            try {
                timers.remove(id);
                timerStore.removeTimer(id);
            } catch (Exception ee) {
                log.error("Error occurred while removing timers", ee);
            }
            log.error("Error occurred while restoring timers", e);
            return null;
        }
    }

    /**
     * Ids are copied into a new list, so callers such as cancelTimers can remove timers from the
     * map while walking the result; the local list shadows the field, which is reached as
     * this.timers.
     */
    Collection<TimerId> getTimers(Container container, Object pkey) {
        List<TimerId> timers = Utils.newList();
        synchronized (this.timers) {
            for (Object obj : this.timers.values()) {
                if (obj instanceof TimerData) {
                    TimerData data = (TimerData) obj;
                    // Entries not yet restored match by container name and by the primary key
                    // decoded through the given container; a pkey of null matches every timer of
                    // the container.
                    if (data.getContainerName().equals(container.getName())) {
                        if (pkey == null ||
                                pkey.equals(data.getPrimaryKey(container)))
                            timers.add(data.getTimerId());
                    }
                } else {
                    EJBTimer t = (EJBTimer) obj;
                    if (container == t.getContainer() ||
                            container.getName().equals(
                            t.getContainer().getName())) {
                        // A live timer matched by name is bound to the container passed in, so
                        // later deliveries go through that container object.
                        t.setContainer(container);
                        if (pkey == null || pkey.equals(t.getPrimaryKey()))
                            timers.add(t.getTimerId());
                    }
                }
            }
        }
        return timers;
    }

    void scheduleTimer(TimerId timerId, Date expiration) {
        scheduleTimer(timerId, expiration, false);
    }

    void rescheduleTimer(TimerId timerId, Date expiration) {
        scheduleTimer(timerId, expiration, true);
    }

    /**
     * A fresh EJBTimerTask is made on each call and recorded on the timer before it is submitted.
     * The delay is expiration minus now: an expiration 10 s ahead gives 10000 ms.
     */
    void scheduleTimer(TimerId timerId, Date expiration, boolean redelivery) {
        EJBTimer timer = getTimer(timerId);
        if (timer == null)
            return;

        synchronized (timer) {
            EJBTimerTask task = new EJBTimerTask(timerId);
            if (redelivery)
                timer.rescheduled(task, expiration);
            else
                timer.scheduled(task, expiration);
            long delay = expiration.getTime() - System.currentTimeMillis();
            Config.getTimer().schedule(task, delay, TimeUnit.MILLISECONDS);
        }
    }

    void cancelTimer(TimerId timerId) {
        EJBTimer timer = getTimer(timerId);
        if (timer == null)
            return;

        try {
            Transaction tx = Config.getTransactionManager().getTransaction();
            synchronized (timer) {
                if (tx != null) {
                    // A timer not yet scheduled is destroyed at once, since there is nothing to
                    // restore on rollback.
                    if (timer.isCreated()) {
                        destroyTimer(timerId);
                    } else if (timer.isScheduled()) {
                        // A scheduled timer stops firing now, but its expiration goes to the sync
                        // so a rollback schedules it again.
                        timer.getTimerTask().cancel();
                        timer.cancelled();
                        tx.registerSynchronization(new EJBTimerSync(timerId,
                                                   timer.getExpiration()));
                    } else if (timer.isDelivered()) {
                        // A timer being delivered gets a null expiration, so a rollback puts it
                        // back into the delivered state instead of rescheduling it.
                        timer.cancelled();
                        tx.registerSynchronization(
                            new EJBTimerSync(timerId, null));
                    }
                } else {
                    // Without a transaction the timer is removed at once unless it is already
                    // marked cancelled.
                    if (!timer.isCancelled())
                        destroyTimer(timerId);
                }
            }
        } catch (Exception e) {
            destroyTimer(timerId);
            throw new EJBException(e);
        }
    }

    /**
     * Store errors are logged rather than thrown, and the map entry is removed first, so the timer
     * is gone from memory either way.
     */
    void destroyTimer(TimerId id) {
        EJBTimer timer = getTimer(id);
        if (timer == null)
            return;

        synchronized (timer) {
            if (timer.isScheduled())
                timer.getTimerTask().cancel();
            timer.cancelled();
            try {
                timers.remove(id);
                timerStore.removeTimer(id);
            } catch (Exception e) {
                log.error("Error occurred while removing timer", e);
            }
        }
    }

    void deliverTimeout(TimerId id) {
        EJBTimer timer = getTimer(id);
        if (timer == null)
            return;

        // Delivery is skipped when the container is undeployed or the timer has left the delivered
        // state, for example by being cancelled after its task fired.
        synchronized (timer) {
            if (timer.getContainer().isUndeployed())
                return;
            if (!timer.isDelivered())
                return;
        }

        // The callback runs without the timer's monitor held, so other threads that lock this
        // timer are not held up for the length of the bean's call; a true result is handled as a
        // rollback below.
        boolean rollback = timer.getContainer().callEjbTimeout(
                                timer.getPrimaryKey(), new TimerImpl(timer.getTimerId()));

        // The timer is looked up again because the callback may have cancelled or destroyed it.
        timer = getTimer(id);
        if (timer == null)
            return;

        synchronized (timer) {
            if (timer.isCancelled())
                return;

            if (rollback) {
                // With the default limit of 1, a count of 0 reschedules the timer 5000 ms from now
                // and a count of 1 destroys it.
                if (timer.getRedeliveries() < getMaxRedeliveries()) {
                    long now = System.currentTimeMillis();
                    rescheduleTimer(id,
                        new Date(now + getRedeliveryInterval()));
                } else {
                    destroyTimer(id);
                }
            } else if (timer.isPeriodic()) {
                // A periodic timer moves to its next period boundary; a single-action timer is
                // destroyed after a delivery that did not roll back.
                scheduleTimer(id, calcNextExpiration(timer));
            } else {
                destroyTimer(id);
            }
        }
    }

    /**
     * Runs deliverTimeout on a pool thread, printing any Throwable so it does not escape into the
     * pool.
     */
    private class DeliverTask implements Runnable {
        private TimerId timerId;

        DeliverTask(TimerId timerId) {
            this.timerId = timerId;
        }

        public void run() {
            try {
                deliverTimeout(timerId);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Fires on the shared scheduler, only moving the timer to delivered under its monitor and
     * leaving the bean call to the EJB thread pool. The isScheduled check drops a task that fires
     * after its timer was cancelled or rescheduled.
     */
    private class EJBTimerTask extends TimerTask {
        private TimerId timerId;

        EJBTimerTask(TimerId timerId) {
            this.timerId = timerId;
        }

        public void run() {
            EJBTimer timer = getTimer(timerId);
            if (timer == null)
                return;

            synchronized (timer) {
                if (!timer.isScheduled())
                    return;
                timer.delivered();
            }
            ejbManager.getThreadPool().run(new DeliverTask(timerId));
        }
    }

    /**
     * Completes a create or cancel made inside a transaction. expiration is used when a create
     * commits or a scheduled cancel rolls back; null marks a cancel made during delivery.
     */
    private class EJBTimerSync implements Synchronization {
        private TimerId timerId;
        private Date expiration;

        EJBTimerSync(TimerId timerId, Date expiration) {
            this.timerId = timerId;
            this.expiration = expiration;
        }

        public void beforeCompletion() {
        }

        public void afterCompletion(int status) {
            EJBTimer timer = getTimer(timerId);
            if (timer == null)
                return;

            synchronized (timer) {
                // On commit, a created timer is scheduled for the first time and a timer cancelled
                // in the transaction is removed for good.
                if (status == Status.STATUS_COMMITTED) {
                    if (timer.isCreated()) {
                        scheduleTimer(timerId, expiration);
                    } else if (timer.isCancelled()) {
                        destroyTimer(timerId);
                    }
                } else {
                    // On any other status, a created timer is discarded and a cancelled one
                    // returns to its earlier state: scheduled again at its old expiration, or
                    // delivered again.
                    if (timer.isCreated()) {
                        destroyTimer(timerId);
                    } else if (expiration != null) {
                        scheduleTimer(timerId, expiration);
                    } else {
                        timer.delivered();
                    }
                }
            }
        }
    }

    /**
     * Returns the first period boundary after now. Example: initial 1000, duration 300, now 1700:
     * frang = 700 / 300 = 2, result 1000 + 3 * 300 = 1900; integer division skips every missed
     * period.
     */
    private Date calcNextExpiration(EJBTimer timer) {
        long now = System.currentTimeMillis();
        Date initialExpiration = timer.getInitialExpiration();
        long duration = timer.getIntervalDuration();
        long frang = (now - initialExpiration.getTime()) / duration;
        return new Date(initialExpiration.getTime() + (frang + 1) * duration);
    }

    public void cancelTimers(Container container, Object pkey) {
        for (TimerId timerId : getTimers(container, pkey)) {
            cancelTimer(timerId);
        }
    }

    public void suspendTimers(Container container) {
        for (TimerId timerId : getTimers(container, null)) {
            suspendTimer(timerId);
        }
    }

    public void resumeTimers(Container container) {
        for (TimerId timerId : getTimers(container, null)) {
            resumeTimer(timerId);
        }
    }

    /**
     * The task is stopped and the timer marked cancelled, but it stays in map and store so
     * resumeTimer can schedule it again.
     */
    private void suspendTimer(TimerId timerId) {
        EJBTimer timer = getTimer(timerId);
        if (timer == null)
            return;

        synchronized (timer) {
            if (timer.isScheduled()) {
                timer.getTimerTask().cancel();
            }
            timer.cancelled();
        }
    }

    private void resumeTimer(TimerId timerId) {
        EJBTimer timer = getTimer(timerId);
        if (timer == null)
            return;

        synchronized (timer) {
            Date expiration = timer.getInitialExpiration();
            // A periodic timer whose first expiration has passed resumes at the next period
            // boundary; a single-action timer resumes at its initial expiration even when that is
            // already past.
            if (timer.isPeriodic() && new Date().after(expiration))
                expiration = calcNextExpiration(timer);
            scheduleTimer(timerId, expiration);
        }
    }
}
