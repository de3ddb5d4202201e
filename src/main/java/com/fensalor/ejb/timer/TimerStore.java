package com.fensalor.ejb.timer;

import java.io.IOException;
import java.util.Collection;

/**
 * Persistent store of the timers: one TimerData per TimerId.
 */
public interface TimerStore {
    void close() throws IOException;

    void addTimer(TimerId timerId, TimerData timerData) throws IOException;

    void removeTimer(TimerId timerId) throws IOException;

    Collection<TimerData> getTimers() throws IOException;
}
