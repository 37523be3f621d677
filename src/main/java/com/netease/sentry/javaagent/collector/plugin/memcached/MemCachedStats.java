/*
 * Counts calls, errors, hits and total nanoseconds for one method and address, and sorts each
 * call's duration into one of six latency buckets. The counters are atomics, so concurrent calls
 * record without locks, and harvest reads and resets them for the next period.
 */
package com.netease.sentry.javaagent.collector.plugin.memcached;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class MemCachedStats {

    public final AtomicInteger invokeCount = new AtomicInteger(0);
    public final AtomicLong nanoTototal = new AtomicLong(0);// nanos
    public final AtomicInteger errorCount = new AtomicInteger(0);
    public final AtomicInteger hits = new AtomicInteger(0);

    public final AtomicInteger ms0_3 = new AtomicInteger(0); // 0-3ms,[0,3)
    public final AtomicInteger ms3_10 = new AtomicInteger(0); // 3-10ms,[3,10)
    public final AtomicInteger ms10_20 = new AtomicInteger(0); // 10-20ms,[10,20)
    public final AtomicInteger ms20_50 = new AtomicInteger(0); // 20-50ms,[20,50)
    public final AtomicInteger ms50_1000 = new AtomicInteger(0); // 50-1000ms,[50,1000)
    public final AtomicInteger s1_n = new AtomicInteger(0); // 1s-n,[1000,]

    /**
     * Counts only the error; invokeCount, time and the bucket come from onFinally.
     */
    public void onThrowable(Throwable t) {
        errorCount.incrementAndGet();
    }

    public void onFinally(long used, boolean hit) {
        nanoTototal.addAndGet(used);
        invokeCount.incrementAndGet();
        if (hit) {
            hits.incrementAndGet();
        }

        // used is in nanoseconds, and 3000000 ns is 3 ms. Example: 12500000 ns (12.5 ms) fails the
        // first two tests and lands in ms10_20.
        if (used < 3000000) { // <3ms
            ms0_3.incrementAndGet();
        } else if (used < 10000000) { // < 10ms
            ms3_10.incrementAndGet();
        } else if (used < 20000000) { // <20ms
            ms10_20.incrementAndGet();
        } else if (used < 50000000) { // <50ms
            ms20_50.incrementAndGet();
        } else if (used < 1000000000) { // <1s
            ms50_1000.incrementAndGet();
        } else { // >1s
            s1_n.incrementAndGet();
        }
    }

    public Map<String, Object> harvest() {
        // invokeCount is reset first and decides whether anything is reported; when it is zero,
        // the other counters are left as they are and null is returned.
        int ic = invokeCount.getAndSet(0);
        if (ic > 0) {
            // Nanoseconds become whole milliseconds by truncation, so 2500000 ns gives 2.
            int totalTime = (int) (nanoTototal.getAndSet(0) / 1000000L);// ms
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("invokeCount", ic);
            map.put("totalTime", totalTime);
            // Each getAndSet is separate, so a call that finishes mid-harvest may have some of its
            // counters in this period and the rest in the next.
            map.put("hits", hits.getAndSet(0));
            map.put("errorCount", errorCount.getAndSet(0));
            map.put("ms0_3", ms0_3.getAndSet(0));
            map.put("ms3_10", ms3_10.getAndSet(0));
            map.put("ms10_20", ms10_20.getAndSet(0));
            map.put("ms20_50", ms20_50.getAndSet(0));
            map.put("ms50_1000", ms50_1000.getAndSet(0));
            map.put("s1_n", s1_n.getAndSet(0));
            return map;
        }
        return null;
    }
}
