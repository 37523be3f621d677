/*
 * Keeps overall totals across single-key and batch calls; the collector's hooks update the public
 * atomics directly, and constructItemRow reports and resets them.
 */
package com.netease.sentry.javaagent.collector.plugin.memcached;

import com.netease.sentry.javaagent.collector.api.NonePrimaryKeyAggregator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class TotalAggregator extends NonePrimaryKeyAggregator {

    public AtomicInteger invokeCount = new AtomicInteger(0);
    /**
     * Summed in nanoseconds and reported in milliseconds.
     */
    public AtomicLong totalTime = new AtomicLong(0); // nano
    public AtomicInteger errorCount = new AtomicInteger(0);

    @Override
    public String getModelName() {
        return "total";
    }

    @Override
    public Map<String, Object> constructItemRow() {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("invokeCount", invokeCount.getAndSet(0));
        // Converts by whole long division, so 4999999 ns reports 4.
        row.put("totalTime", totalTime.getAndSet(0) / 1000000L);
        row.put("errorCount", errorCount.getAndSet(0));
        return row;
    }
}
