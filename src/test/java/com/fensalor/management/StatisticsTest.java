package com.fensalor.management;

import static org.junit.Assert.assertEquals;

import com.fensalor.management.statistics.BoundedRangeStatisticImpl;
import com.fensalor.management.statistics.TimeStatisticImpl;

import org.junit.Test;

public class StatisticsTest {
    /** A time statistic keeps the count, the shortest, the longest and the total time. */
    @Test
    public void timeStatisticKeepsMinMaxAndTotal() {
        TimeStatisticImpl t = new TimeStatisticImpl("UseTime", "MILLISECOND", "use");
        t.addTime(30);
        t.addTime(10);
        t.addTime(50);
        assertEquals(3, t.getCount());
        assertEquals(10, t.getMinTime());
        assertEquals(50, t.getMaxTime());
        assertEquals(90, t.getTotalTime());
        t.reset();
        t.addTime(70);
        assertEquals(70, t.getMinTime());
    }

    /** A range statistic moves its water marks with the current value; reset starts them there. */
    @Test
    public void rangeStatisticFollowsTheCurrentValue() {
        BoundedRangeStatisticImpl s = new BoundedRangeStatisticImpl("PoolSize", "", "pool");
        s.add();
        s.add();
        s.remove();
        assertEquals(1, s.getCurrent());
        assertEquals(2, s.getHighWaterMark());
        assertEquals(0, s.getLowWaterMark());
        s.reset();
        assertEquals(1, s.getLowWaterMark());
        assertEquals(1, s.getHighWaterMark());
    }
}
