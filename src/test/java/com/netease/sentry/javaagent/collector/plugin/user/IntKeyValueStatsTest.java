/*
 * Checks that one period keeps count, sum, maximum and minimum, where 4, -2 and 7 give 3, 9, 7 and
 * -2. It also checks that an empty period harvests as null and that, after a harvest, a lone -5
 * becomes both maximum and minimum.
 */
package com.netease.sentry.javaagent.collector.plugin.user;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class IntKeyValueStatsTest {

    @Test
    public void aPeriodKeepsCountSumMaxAndMinThenStartsAfresh() {
        IntKeyValueStats stats = new IntKeyValueStats();
        stats.onValue(4);
        stats.onValue(-2);
        stats.onValue(7);
        IntKeyValueStats.IntValue v = stats.harvest();
        assertEquals(3, v.getCount());
        assertEquals(9, v.getSum());
        assertEquals(7, v.getMax());
        assertEquals(-2, v.getMin());
        assertNull("an empty period gives no row", stats.harvest());
        stats.onValue(-5);
        v = stats.harvest();
        assertEquals(-5, v.getMax());
        assertEquals(-5, v.getMin());
    }
}
