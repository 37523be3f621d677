/*
 * Feeds one consumer stats object three messages, one of which raises two exceptions. It then
 * reads the "unit-c" row from the collector's "consumer" harvest twice. The first row holds the
 * sums, maximum, error and time buckets. The second row shows every counter reset.
 */
package com.netease.sentry.javaagent.collector.plugin.nqs;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A queue's consumer row: times truncated to ms and bucketed by whole ms, the first error kept,
 * every counter reset by the harvest that reports it.
 */
public class NqsStatsTest {

    @Test
    public void consumerRowsTruncateAndBucketTimesKeepTheFirstErrorAndReset() {
        NqsStats st = NqsCollector.onConsumeStart("unit-c");
        st.onMessage(100);
        // 9,999,999 ns truncates to 9 ms (ms0_10), 10,000,000 ns is 10 ms (ms10_100) and
        // 1,000,000,000 ns is 1000 ms (s1_10); the sum is 9 + 10 + 1000 = 1019.
        st.onFinally(9999999L);
        st.onMessage(2048);
        st.onFinally(10000000L);
        st.onMessage(0);
        st.onException(new IllegalStateException("first"));
        // Both exceptions of one message are counted, so errorCount is 2, but lastError keeps the
        // first.
        st.onException(new IllegalArgumentException("second"));
        st.onFinally(1000000000L);

        Map<String, Object> row = row();
        assertEquals(3L, row.get("invokeCount"));
        assertEquals(1019L, row.get("totalTime"));
        assertEquals(1000L, row.get("invokeMaxTime"));
        assertEquals(2048, row.get("maxLen"));
        // The bytes are 100 + 2048 + 0 = 2148, and readBytesK is 2148 / 1024 truncated to 2.
        assertEquals(2148L, row.get("readBytes"));
        assertEquals(2L, row.get("readBytesK"));
        assertEquals(2, row.get("errorCount"));
        assertTrue(((String) row.get("lastError")).startsWith("java.lang.IllegalStateException: first"));
        assertEquals(1, row.get("ms0_10"));
        assertEquals(1, row.get("ms10_100"));
        assertEquals(0, row.get("ms100_1000"));
        assertEquals(1, row.get("s1_10"));

        // The queue still has a row after the reset, with its counters zeroed and lastError gone.
        row = row();
        assertEquals(0L, row.get("invokeCount"));
        assertEquals(0L, row.get("readBytes"));
        assertEquals(0, row.get("s1_10"));
        assertNull(row.get("lastError"));
    }

    /**
     * Picks the "unit-c" row from the consumer rows. If it is missing, the test fails and shows
     * all the rows.
     */
    private static Map<String, Object> row() {
        List<Map<String, Object>> rows = NqsCollector.nqsCollector.harvest().get("consumer");
        for (Map<String, Object> row : rows) {
            if ("unit-c".equals(row.get("queueName"))) {
                return row;
            }
        }
        throw new AssertionError(rows);
    }
}
