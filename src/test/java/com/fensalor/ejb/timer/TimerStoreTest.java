/*
 * Tests timers at two levels: FileTimerStore persisting TimerData to a file, and EJBTimer's state
 * as it is scheduled, redelivered and cancelled. The first test writes two timers, removes one,
 * closes the store, then opens a new store on the same file and expects only the remaining timer.
 * The second test drives one periodic timer through scheduled, delivered and rescheduled calls and
 * checks its redelivery count and expiration.
 */
package com.fensalor.ejb.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collection;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A stored timer is read back after the store is reopened (as after a
 * restart), and a timer redelivered after rollbacks counts its redeliveries until it is scheduled
 * for a new period.
 */
public class TimerStoreTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void timerSurvivesReopen() throws Exception {
        File file = new File(tmp.getRoot(), "store/ejb/timers.db");
        // Creates store/ejb so the store has a directory for its file.
        file.getParentFile().mkdirs();
        TimerId id = new TimerId();
        TimerId gone = new TimerId();
        Date expiration = new Date(System.currentTimeMillis() + 60000);

        TimerStore store = new FileTimerStore(file);
        store.addTimer(id, new TimerData(id, "app#Bean", new byte[] { 1 }, expiration, 1000, new byte[] { 2 }));
        store.addTimer(gone, new TimerData(gone, "app#Bean", new byte[0], expiration, 0, new byte[0]));
        // Removing a timer before close checks that removals are persisted, not just additions.
        store.removeTimer(gone);
        store.close();

        // A new instance on the same file must read back only the timer that was not removed.
        store = new FileTimerStore(file);
        Collection<TimerData> timers = store.getTimers();
        store.close();
        assertEquals(1, timers.size());
        TimerData data = timers.iterator().next();
        assertEquals(id, data.getTimerId());
        assertEquals("app#Bean", data.getContainerName());
    }

    @Test
    public void redeliveriesCountUntilNextPeriod() {
        // A period of 1000 makes the timer periodic; the two nulls fill arguments this test does
        // not use.
        EJBTimer timer = new EJBTimer(new TimerId(), null, null, new Date(), 1000, "info");
        assertTrue(timer.isCreated() && timer.isActive() && timer.isPeriodic());
        Date next = new Date(System.currentTimeMillis() + 5000);
        timer.scheduled(null, next);
        timer.delivered();
        // Each rescheduled call after a delivery adds one redelivery, giving two here, and the
        // expiration stays at next.
        timer.rescheduled(null, next);
        timer.delivered();
        timer.rescheduled(null, next);
        assertEquals(2, timer.getRedeliveries());
        assertEquals(next, timer.getExpiration());
        // A new scheduled call starts the next period and resets the count to 0.
        timer.scheduled(null, next);
        assertEquals(0, timer.getRedeliveries());
        timer.cancelled();
        assertTrue(!timer.isActive());
    }
}
