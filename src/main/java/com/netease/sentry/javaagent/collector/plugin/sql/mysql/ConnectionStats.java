/*
 * Accumulates per-target connection and statement statistics between harvests:
 * open/created/destroyed connections, invocations, errors, summed and maximum time, row counts,
 * and a latency histogram. onFinally takes one statement's nanosecond duration, converts it to
 * whole milliseconds, updates the max/slowest pair and picks a bucket. harvest copies every
 * counter into a map and resets it, except currentCount, which is a gauge carried across periods.
 */
package com.netease.sentry.javaagent.collector.plugin.sql.mysql;

import com.netease.sentry.javaagent.collector.util.ConcurrentUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Counters for one connection target. Many JDBC threads update them while harvest() drains them,
 * so each field is atomic; only maxTime and slowestSql, which go together, are set and drained
 * under this object's lock.
 */
public class ConnectionStats {

    /**
     * currentCount rises on create and falls on destroy and is never reset, so it reflects open
     * connections, while createdCount and destroyedCount count only the current period.
     */
    private AtomicInteger currentCount = new AtomicInteger(0);
    private AtomicInteger createdCount = new AtomicInteger(0);
    private AtomicInteger destroyedCount = new AtomicInteger(0);

    private AtomicInteger invokeCount = new AtomicInteger(0);
    /**
     * Sums raw nanoseconds and converts to milliseconds only at harvest, so short statements still
     * add up: 3000 calls of 0.5 ms give 1500 ms instead of 0.
     */
    public AtomicLong   nanoTototal=new AtomicLong(0);
    private AtomicInteger errorCount=new AtomicInteger(0);
    /**
     * Histogram buckets in whole milliseconds, lower bound inclusive and upper exclusive: 0-9,
     * 10-99, 100-199, 200-999, 1000-9999, and 10000 and above.
     */
    public AtomicInteger ms0_10 = new AtomicInteger(0);
    public AtomicInteger ms10_100 = new AtomicInteger(0);
    public AtomicInteger ms100_200 = new AtomicInteger(0);
    public AtomicInteger ms200_1000 = new AtomicInteger(0);
    public AtomicInteger s1_10 = new AtomicInteger(0);
    public AtomicInteger s10_n = new AtomicInteger(0);
    private AtomicInteger maxTime = new AtomicInteger(0);
    private AtomicReference<String> slowestSql = new AtomicReference<String>();
    private AtomicInteger updatedRowCount = new AtomicInteger(0);
    private AtomicInteger readRowCount = new AtomicInteger(0);

    public void onConnectionCreated() {
        currentCount.incrementAndGet();
        createdCount.incrementAndGet();
    }

    public void onConnectionDestroyed() {
        currentCount.decrementAndGet();
        destroyedCount.incrementAndGet();
    }

    /**
     * Only the count changes; the sql argument is not stored here.
     */
    public void onError(String sql) {
        errorCount.incrementAndGet();
    }

    public void onFinally(long timeUsed,String sql,int updatedCount,int readRowCount) {
        invokeCount.incrementAndGet();
        nanoTototal.addAndGet(timeUsed);
        // Integer division truncates, so 9,999,999 ns becomes 9 ms and lands in ms0_10.
        int time=(int)(timeUsed/1000000);
        synchronized (this) {
            // slowestSql is replaced only when setMaxValue returns true for this time.
            boolean success=ConcurrentUtil.setMaxValue(maxTime, time);
            if(success){
                slowestSql.set(sql);
            }
        }
        updatedRowCount.addAndGet(updatedCount);
        this.readRowCount.addAndGet(readRowCount);
        // Example: a 150 ms statement fails the first two tests and increments ms100_200.
        if(time<10){
            ms0_10.incrementAndGet();
        }else if(time<100){
            ms10_100.incrementAndGet();
        }else if(time<200){
            ms100_200.incrementAndGet();
        }else if(time<1000){
            ms200_1000.incrementAndGet();
        }else if(time<10000) {
            s1_10.incrementAndGet();
        }else{
            s10_n.incrementAndGet();
        }
    }

    public Map<String, Object> harvest() {
        Map<String, Object> csv = new HashMap<String, Object>();
        // Read without reset, unlike every other counter in this map.
        csv.put("currentCount", currentCount.get());
        // Fields are drained one by one, so a call that lands between two getAndSet steps can
        // appear in this period for some fields and in the next for others.
        csv.put("createdCount", createdCount.getAndSet(0));
        csv.put("destroyedCount", destroyedCount.getAndSet(0));
        csv.put("invokeCount", invokeCount.getAndSet(0));
        // The period's nanosecond sum is truncated to milliseconds after summing.
        csv.put("totalTime", (int)(nanoTototal.getAndSet(0)/1000000));
        csv.put("errorCount", errorCount.getAndSet(0));
        synchronized (this) {
            // Reset to 0 and null so the next period's maximum starts fresh.
            csv.put("maxTime", maxTime.getAndSet(0));
            csv.put("slowestSql", slowestSql.getAndSet(null));
        }
        csv.put("updatedRowCount", updatedRowCount.getAndSet(0));
        csv.put("readRowCount", readRowCount.getAndSet(0));

        csv.put("ms0_10", ms0_10.getAndSet(0));
        csv.put("ms10_100", ms10_100.getAndSet(0));
        csv.put("ms100_200", ms100_200.getAndSet(0));
        csv.put("ms200_1000", ms200_1000.getAndSet(0));
        csv.put("s1_10", s1_10.getAndSet(0));
        csv.put("s10_n", s10_n.getAndSet(0));
        return csv;
    }
}
