/*
 * Keeps single-key memcached stats in slots indexed by a resource id that maps to a method name,
 * each slot holding a map from address to MemCachedStats. harvest drains every slot, merges the
 * stats that share a method and address, and emits one "detail" row per pair with counts, total
 * milliseconds and latency buckets. afterHarvest regroups those rows once by host and once by
 * action, so the same calls appear in both views. The collector's hooks call onStart, then
 * onThrowable or onFinally with the address taken from the thread.
 */
package com.netease.sentry.javaagent.collector.plugin.memcached;

import com.netease.sentry.javaagent.collector.api.AbstractAggregator;
import com.netease.sentry.javaagent.collector.plugin.dt.MethodNameAndAddress;
import com.netease.sentry.javaagent.collector.plugin.dt.MethodNameAndAddressValue;
import com.netease.sentry.javaagent.collector.util.ConcurrentResourceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicReference;

public class MemCachedInvokeAggregator extends AbstractAggregator {

    /**
     * Static, so every instance uses the same slots; resource ids index into it, and getReource
     * maps an id back to its method name.
     */
    public static ConcurrentResourceFactory<MemCachedStatsMap, String> RESOURCE_FACTORY = new ConcurrentResourceFactory<>(
            100);

    @Override
    public List<Map<String, Object>> harvest() {
        // Only slots below size are read; when there are none, the harvest returns an empty list
        // rather than null.
        int size = RESOURCE_FACTORY.size();
        if (size == 0) {
            return Collections.emptyList();
        }
        AtomicReference<MemCachedStatsMap>[] allValues = RESOURCE_FACTORY.getAllValues();
        Map<MethodNameAndAddress, MethodNameAndAddressValue> methodStatsMap =
                new HashMap<MethodNameAndAddress, MethodNameAndAddressValue>();
        for (int resourceId = 0; resourceId < size; resourceId++) {
            // A null slot has no stats map yet, so it is skipped.
            MemCachedStatsMap stats = allValues[resourceId].get();
            if (stats == null) {
                continue;
            }
            String methodName = RESOURCE_FACTORY.getReource(resourceId);
            // Iterating the ConcurrentHashMap is weakly consistent, so an address that concurrent
            // calls add during the harvest may or may not be seen this time.
            for (Entry<String, MemCachedStats> entry : stats.getMemcachedMap().entrySet()) {
                String key = entry.getKey();
                MemCachedStats stat = entry.getValue();
                visitMethodStats(methodName, key, stat, methodStatsMap);
            }
        }
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Entry<MethodNameAndAddress, MethodNameAndAddressValue> entry : methodStatsMap.entrySet()) {
            MethodNameAndAddress key = entry.getKey();
            MethodNameAndAddressValue value = entry.getValue();
            Map<String, Object> row = new HashMap<String, Object>();
            // host holds the address as the hooks passed it, and action holds the method name of
            // the resource id.
            row.put("host", key.getAddress());
            row.put("action", key.getMethodName());
            row.put("invokeCount", value.getInvokeCount());
            row.put("totalTime", value.getTotalTime());
            row.put("errorCount", value.getErrorCount());
            row.put("hits", value.getHits());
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

    private void visitMethodStats(String methodName, String address, MemCachedStats stats,
                                  Map<MethodNameAndAddress, MethodNameAndAddressValue> map) {
        // harvest resets the counters and returns null when no call has finished since the last
        // harvest, so idle addresses produce no row.
        Map<String, Object> harvested = stats.harvest();
        if (harvested == null) {
            return;
        }
        // Stats from different resource ids whose keys are equal are merged into one value, which
        // becomes a single row.
        MethodNameAndAddress key = new MethodNameAndAddress(methodName, address);
        MethodNameAndAddressValue mvalue = map.get(key);
        if (mvalue == null) {
            mvalue = new MethodNameAndAddressValue();
            map.put(key, mvalue);
        }
        mvalue.merge(harvested);
    }

    @Override
    public String getModelName() {
        return "detail";
    }

    /**
     * Returns null when the aggregator is disabled; otherwise returns the MemCachedStatsMap that
     * the shared factory holds for resourceId.
     */
    public MemCachedStatsMap onStart(int resourceId) {
        if (!isEnable) {
            return null;
        }
        return RESOURCE_FACTORY.obtainValue(resourceId, MemCachedStatsMap.class);
    }

    public void onThrowable(Throwable t, MemCachedStatsMap stats, String ip) {
        // getValue finds or creates the per-address entry in this call's map, and the error is
        // counted there.
        MemCachedStats stat = stats.getValue(ip);
        stat.onThrowable(t);
    }

    /**
     * used is in nanoseconds; hit is passed through, so hits counts only the calls the hook
     * reports as hits.
     */
    public void onFinally(long used, MemCachedStatsMap stats, String ip, boolean hit) {
        MemCachedStats stat = stats.getValue(ip);
        stat.onFinally(used, hit);
    }

    @Override
    public Map<String, List<Map<String, Object>>> afterHarvest(List<Map<String, Object>> collected) {
        // With no rows to regroup, null is returned instead of empty host and action lists.
        if (collected == null || collected.isEmpty()) {
            return null;
        }
        Map<String, MethodNameAndAddressValue> hostMap = new HashMap<String, MethodNameAndAddressValue>();
        Map<String, MethodNameAndAddressValue> actionMap = new HashMap<String, MethodNameAndAddressValue>();
        // Each detail row is merged into its host total and into its action total, and a row
        // missing one key skips only that grouping. Example: rows (h1, get) and (h1, set) give one
        // host row for h1 and two action rows, get and set.
        for (Map<String, Object> row : collected) {
            String host = (String) row.get("host");
            if (host != null) {
                MethodNameAndAddressValue hostValue = hostMap.get(host);
                if (hostValue == null) {
                    hostValue = new MethodNameAndAddressValue();
                    hostMap.put(host, hostValue);
                }
                hostValue.merge(row);
            }
            String action = (String) row.get("action");
            if (action != null) {
                MethodNameAndAddressValue actionValue = actionMap.get(action);
                if (actionValue == null) {
                    actionValue = new MethodNameAndAddressValue();
                    actionMap.put(action, actionValue);
                }
                actionValue.merge(row);
            }
        }
        List<Map<String, Object>> hostRows = new ArrayList<Map<String, Object>>();
        for (Entry<String, MethodNameAndAddressValue> entry : hostMap.entrySet()) {
            String key = entry.getKey();
            MethodNameAndAddressValue value = entry.getValue();
            Map<String, Object> row = new HashMap<String, Object>();
            // Host rows have no action field, and the action rows below have no host field.
            row.put("host", key);
            row.put("invokeCount", value.getInvokeCount());
            row.put("totalTime", value.getTotalTime());
            row.put("errorCount", value.getErrorCount());
            row.put("hits", value.getHits());
            row.put("ms0_3", value.getMs0_3());
            row.put("ms3_10", value.getMs3_10());
            row.put("ms10_20", value.getMs10_20());
            row.put("ms20_50", value.getMs20_50());
            row.put("ms50_1000", value.getMs50_1000());
            row.put("s1_n", value.getS1_n());
            hostRows.add(row);
        }
        List<Map<String, Object>> actionRows = new ArrayList<Map<String, Object>>();
        for (Entry<String, MethodNameAndAddressValue> entry : actionMap.entrySet()) {
            String key = entry.getKey();
            MethodNameAndAddressValue value = entry.getValue();
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("action", key);
            row.put("invokeCount", value.getInvokeCount());
            row.put("totalTime", value.getTotalTime());
            row.put("errorCount", value.getErrorCount());
            row.put("hits", value.getHits());
            row.put("ms0_3", value.getMs0_3());
            row.put("ms3_10", value.getMs3_10());
            row.put("ms10_20", value.getMs10_20());
            row.put("ms20_50", value.getMs20_50());
            row.put("ms50_1000", value.getMs50_1000());
            row.put("s1_n", value.getS1_n());
            actionRows.add(row);
        }
        Map<String, List<Map<String, Object>>> result = new HashMap<String, List<Map<String, Object>>>();
        // The two lists are returned under the keys host and action.
        result.put("host", hostRows);
        result.put("action", actionRows);
        return result;
    }

}
