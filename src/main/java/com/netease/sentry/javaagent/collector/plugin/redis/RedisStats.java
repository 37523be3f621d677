/*
 * Holds lock-free counters for one pair of action and host: call count, total nanoseconds, errors,
 * hits and a six-bucket latency histogram, plus the last error message. onThrowable and onFinally
 * update it from many threads, while harvest drains it. Each counter is reset with getAndSet, so
 * every increment to it is reported in exactly one harvest.
 */
package com.netease.sentry.javaagent.collector.plugin.redis;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class RedisStats {
    public final AtomicInteger invokeCount = new AtomicInteger(0);
    public final AtomicLong nanoTototal = new AtomicLong(0L);
    public final AtomicInteger errorCount = new AtomicInteger(0);
    public final AtomicInteger hits = new AtomicInteger(0);

    public final AtomicInteger ms0_3 = new AtomicInteger(0);
    public final AtomicInteger ms3_10 = new AtomicInteger(0);
    public final AtomicInteger ms10_20 = new AtomicInteger(0); // >= 10 && < 20
    public final AtomicInteger ms20_50 = new AtomicInteger(0); // >= 20 && < 50
    public final AtomicInteger ms50_1000 = new AtomicInteger(0); // >= 50 && < 1000
    public final AtomicInteger s1_n = new AtomicInteger(0); //>= 1s

    private final AtomicReference<String> lastError = new AtomicReference<String>();

    public RedisStats() {
    }

    public void onThrowable(Throwable t) {
        // The latest message overwrites the previous one and may be null if the throwable has no
        // message.
        lastError.set(t.getMessage());
        errorCount.incrementAndGet();
    }

    public void onFinally(long used, boolean hit) {
        nanoTototal.addAndGet(used);
        invokeCount.incrementAndGet();
        if (hit) {
            hits.incrementAndGet();
        }
        // Bounds are in nanoseconds: 3,000,000 ns is 3 ms. For example, used = 15,000,000 ns (15
        // ms) fails the first two tests and lands in ms10_20.
        if (used < 3000000) //ms
        {
            ms0_3.incrementAndGet();
        } else if (used < 10000000) //ms
        {
            ms3_10.incrementAndGet();
        } else if (used < 20000000) //ms
        {
            ms10_20.incrementAndGet();
        } else if (used < 50000000) //ms
        {
            ms20_50.incrementAndGet();
        } else if (used < 1000000000) //ms
        {
            ms50_1000.incrementAndGet();
        } else {
            s1_n.incrementAndGet();
        }
    }

    public Map<String, Object> harvest() {
        int ic = invokeCount.getAndSet(0);
        // With no finished calls, nothing is reset, so errors recorded without a matching
        // onFinally wait for a later harvest.
        if (ic > 0) {
            // Integer division truncates nanoseconds to milliseconds: 2,500,000 ns gives 2.
            int totalTime = (int) (nanoTototal.getAndSet(0) / (1000000l));
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("invokeCount", ic);
            map.put("totalTime", totalTime);
            map.put("hits", hits.getAndSet(0));
            map.put("errorCount", errorCount.getAndSet(0));
            map.put("ms0_3", ms0_3.getAndSet(0));
            map.put("ms3_10", ms3_10.getAndSet(0));
            map.put("ms10_20", ms10_20.getAndSet(0));
            map.put("ms20_50", ms20_50.getAndSet(0));
            map.put("ms50_1000", ms50_1000.getAndSet(0));
            map.put("s1_n", s1_n.getAndSet(0));
            // lastError is read but not cleared, so it repeats in later rows until a new error
            // replaces it.
            map.put("lastError", lastError.get());
            return map;
        } else {
            return null;
        }
    }
}
