/*
 * Registers five aggregators on one shared collector instance and exposes static hooks for
 * instrumented memcached calls. A single-key call gets its per-method stats map from
 * onXMemCachedStart, reports a failure through onXMemCachedThrowable, and reports its end through
 * onXMemCachedFinally with the System.nanoTime start. Batch calls use the batch hooks in the same
 * order. Both finally hooks add to the shared totals and clear the per-thread address, and the
 * single-key hooks record per-host stats only when that address was set on the calling thread.
 */
package com.netease.sentry.javaagent.collector.plugin.memcached;

import com.netease.sentry.javaagent.collector.api.Collector;
import com.netease.sentry.javaagent.collector.plugin.dt.ExceptionAggregator;

import java.util.List;
import java.util.Map;

public class MemCachedClientCollector extends Collector {

    /**
     * All fields are static and shared by every thread; the static block below adds each
     * aggregator to instance so that it is part of this collector's output.
     */
    public static MemCachedClientCollector instance = new MemCachedClientCollector();
    public static MemCachedInvokeAggregator xMemCachedInvokeAggregator = new MemCachedInvokeAggregator();
    public static ExceptionAggregator exceptionAggregator = new ExceptionAggregator();
    public static TotalAggregator totalAggregator = new TotalAggregator();
    public static MemCachedInvokeBatchAggregator memCachedInvokeBatchAggregator = new MemCachedInvokeBatchAggregator();
    public static MemcachedInfoAggregator memcachedInfoAggregator = new MemcachedInfoAggregator();

    static {
        instance.addModelAggregator(xMemCachedInvokeAggregator);
        instance.addModelAggregator(exceptionAggregator);
        instance.addModelAggregator(totalAggregator);
        instance.addModelAggregator(memCachedInvokeBatchAggregator);
        instance.addModelAggregator(memcachedInfoAggregator);
    }

    @Override
    public String getCollectorName() {
        return "memcached";
    }

    public static void setXmemcachedVersion(String xmemcachedVersion) {
        memcachedInfoAggregator.setXmemcachedVersion(xmemcachedVersion);
    }

    public static void setJavaClientVersion(String javaClientVersion) {
        memcachedInfoAggregator.setJavaClientVersion(javaClientVersion);
    }

    public static MemCachedStatsMap onXMemCachedStart(int resourceId) {
        return xMemCachedInvokeAggregator.onStart(resourceId);
    }

    public static void onXMemCachedThrowable(Throwable t, MemCachedStatsMap statsmap) {
        // With no address recorded on this thread, the per-host error is skipped, but the
        // exception aggregator and the total error count are still updated.
        String address = AddressThreadLocal.getAddress();
        if (address != null) {
            xMemCachedInvokeAggregator.onThrowable(t, statsmap, address);
        }
        exceptionAggregator.onThrowable(t);
        totalAggregator.errorCount.incrementAndGet();
    }

    public static void onXMemCachedFinally(long start, MemCachedStatsMap statsmap, boolean hit) {
        String address = AddressThreadLocal.getAddress();
        long end = System.nanoTime();
        // used is elapsed nanoseconds, which is only meaningful when start was also taken with
        // System.nanoTime.
        long used = end - start;
        if (address != null) {
            xMemCachedInvokeAggregator.onFinally(used, statsmap, address, hit);
        }
        totalAggregator.invokeCount.incrementAndGet();
        totalAggregator.totalTime.addAndGet(used);
        // Clearing the address here keeps it from being read by the next call on the same thread.
        AddressThreadLocal.clearAddress();
    }

    public static MemCachedStats onXMemCachedBatchStart(int resourceId) {
        return memCachedInvokeBatchAggregator.onStart(resourceId);
    }

    public static void onXMemCachedBatchThrowable(Throwable t, MemCachedStats stats) {
        memCachedInvokeBatchAggregator.onThrowable(t, stats);
        exceptionAggregator.onThrowable(t);
        totalAggregator.errorCount.incrementAndGet();
    }

    public static void onXMemCachedBatchFinally(long start, MemCachedStats stats) {
        long end = System.nanoTime();
        long used = end - start;
        // Batch stats are kept per method only, so no address is read, but the thread's address is
        // still cleared.
        memCachedInvokeBatchAggregator.onFinally(used, stats);
        totalAggregator.invokeCount.incrementAndGet();
        totalAggregator.totalTime.addAndGet(used);
        AddressThreadLocal.clearAddress();
    }

    @Override
    public Map<String, List<Map<String, Object>>> afterHarvest(Map<String, List<Map<String, Object>>> collected) {
        return null;
    }
}
