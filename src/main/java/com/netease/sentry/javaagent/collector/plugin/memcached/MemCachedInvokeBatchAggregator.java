/*
 * Keeps stats for batch memcached calls with one MemCachedStats per resource id and no split by
 * address. harvest drains each slot, merges slots by method name and emits one "batchAction" row
 * for each name. The collector calls onStart, then onThrowable if the call fails and onFinally
 * with the elapsed nanoseconds.
 */
package com.netease.sentry.javaagent.collector.plugin.memcached;

import com.netease.sentry.javaagent.collector.api.AbstractAggregator;
import com.netease.sentry.javaagent.collector.plugin.dt.MethodNameAndAddressValue;
import com.netease.sentry.javaagent.collector.util.ConcurrentResourceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class MemCachedInvokeBatchAggregator extends AbstractAggregator {

    /**
     * Static and separate from the single-key factory, so the resource ids here index batch slots
     * only.
     */
    public static ConcurrentResourceFactory<MemCachedStats, String> RESOURCE_FACTORY = new ConcurrentResourceFactory<>(
            20);

    @Override
    public List<Map<String, Object>> harvest() {
        int size = RESOURCE_FACTORY.size();
        if (size == 0) {
            return Collections.emptyList();
        }
        AtomicReference<MemCachedStats>[] allValues = RESOURCE_FACTORY.getAllValues();
        Map<String, MethodNameAndAddressValue> methodStatsMap = new HashMap<String, MethodNameAndAddressValue>();
        for (int resourceId = 0; resourceId < size; resourceId++) {
            MemCachedStats stats = allValues[resourceId].get();
            // A null slot has no stats yet and is skipped.
            if (stats == null) {
                continue;
            }
            String methodName = RESOURCE_FACTORY.getReource(resourceId);
            visitMethodStats(methodName, stats, methodStatsMap);
        }
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        Set<Entry<String, MethodNameAndAddressValue>> entries = methodStatsMap.entrySet();
        for (Entry<String, MethodNameAndAddressValue> entry : entries) {
            MethodNameAndAddressValue value = entry.getValue();
            // Unlike detail rows, batch rows have no host field and no hits field.
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("action", entry.getKey());
            row.put("invokeCount", value.getInvokeCount());
            row.put("totalTime", value.getTotalTime());
            row.put("errorCount", value.getErrorCount());
            row.put("ms0_3", value.getMs0_3());
            row.put("ms3_10", value.getMs3_10());
            row.put("ms10_20", value.getMs10_20());
            row.put("ms20_50", value.getMs20_50());
            row.put("ms50_1000", value.getMs50_1000());
            row.put("s1_n", value.getS1_n());
            result.add(row);
        }
        return result;
    }

    private void visitMethodStats(String methodName, MemCachedStats stats,
                                  Map<String, MethodNameAndAddressValue> map) {
        // harvest resets the counters; null means no call has finished since the last harvest, so
        // no row is made.
        Map<String, Object> harvested = stats.harvest();
        if (harvested == null) {
            return;
        }
        // Keyed by method name alone, so resource ids that share a name add into one row.
        MethodNameAndAddressValue mvalue = map.get(methodName);
        if (mvalue == null) {
            mvalue = new MethodNameAndAddressValue();
            map.put(methodName, mvalue);
        }
        mvalue.merge(harvested);
    }

    @Override
    public String getModelName() {
        return "batchAction";
    }

    /**
     * Returns null when the aggregator is disabled; otherwise returns the batch slot for
     * resourceId.
     */
    public MemCachedStats onStart(int resourceId) {
        if (!isEnable) {
            return null;
        }
        return RESOURCE_FACTORY.obtainValue(resourceId, MemCachedStats.class);
    }

    public void onThrowable(Throwable t, MemCachedStats stats) {
        stats.onThrowable(t);
    }

    public void onFinally(long used, MemCachedStats stats) {
        // Every batch call is recorded as a hit, so for batch stats hits always equals
        // invokeCount.
        stats.onFinally(used, true);
    }
}
