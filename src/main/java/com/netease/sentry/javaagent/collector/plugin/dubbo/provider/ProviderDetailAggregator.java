/*
 * Tracks Dubbo provider calls keyed by method and source cluster, then reports them per method.
 * onStart looks up the stats for a (method, cluster) pair and marks the start of a call. At
 * harvest, constructItemRow turns each pair's stats into a row tagged with both key parts.
 * afterHarvest then folds those rows into one row per method across all clusters and returns them
 * under the "method" model key.
 */
package com.netease.sentry.javaagent.collector.plugin.dubbo.provider;

import com.netease.sentry.javaagent.collector.api.MultiPrimaryKeyAggregator;
import com.netease.sentry.javaagent.collector.api.PrimaryKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProviderDetailAggregator extends MultiPrimaryKeyAggregator<DubboProviderDetailStats> {
    @Override
    public String getModelName() {
        return "detail";
    }

    @Override
    protected int primaryKeyLength() {
        // The key has two parts: index 0 is the method and index 1 is the source cluster, in the
        // same order onStart passes them to getValue.
        return 2;
    }

    @Override
    protected Map<String, Object> constructItemRow(PrimaryKey key, DubboProviderDetailStats value) {
        Map<String, Object> row = value.harvest();
        // When harvest yields null there is nothing to report for this pair, so null is returned
        // instead of a row tagged with the key.
        if (row == null) return null;
        row.put("method", key.get(0));
        row.put("sourceCluster", key.get(1));
        return row;
    }

    /**
     * Returns the same stats object it marked, so the caller can keep recording the rest of the
     * call on it without another lookup.
     */
    public DubboProviderDetailStats onStart(String method, String clusterName) {
        DubboProviderDetailStats stats = getValue(method, clusterName);
        stats.onStart();
        return stats;
    }

    @Override
    protected Class<DubboProviderDetailStats> getValueType() {
        return DubboProviderDetailStats.class;
    }

    @Override
    public Map<String, List<Map<String, Object>>> afterHarvest(List<Map<String, Object>> collected) {
        // A null or empty batch gives null rather than an empty map.
        if (collected == null || collected.isEmpty()) {
            return null;
        }
        Map<String, SV> methodStats = new HashMap<String, SV>();
        for (Map<String, Object> row : collected) {
            String method = (String) row.get("method");
            // Rows without a method cannot be grouped, so they are dropped from every total.
            if (method == null) {
                continue;
            }
            SV svm = methodStats.get(method);
            if (svm == null) {
                svm = new SV();
                methodStats.put(method, svm);
            }
            // Each field is read as a boxed Integer; a missing field adds nothing, while a value
            // of another type would throw ClassCastException here.
            Integer val = (Integer) row.get("invokeCount");
            if (val != null) {
                svm.invokeCount += val;
            }

            val = (Integer) row.get("totalTime");
            if (val != null) {
                svm.totalTime += val;
            }

            val = (Integer) row.get("maxTime");
            // maxTime keeps the largest value across clusters instead of summing. For example,
            // rows for one method with maxTime 40 and 75 give 75, while their totalTime values of
            // 300 and 500 give 800.
            if (val != null && svm.maxTime < val) {
                svm.maxTime = val;
            }

            val = (Integer) row.get("errorCount");
            if (val != null) {
                svm.errorCount += val;
            }

            val = (Integer) row.get("ms0_10");
            if (val != null) {
                svm.ms0_10 += val;
            }

            val = (Integer) row.get("ms10_100");
            if (val != null) {
                svm.ms10_100 += val;
            }
            val = (Integer) row.get("ms100_1000");
            if (val != null) {
                svm.ms100_1000 += val;
            }

            val = (Integer) row.get("ms100_200");
            if (null != val) {
                svm.ms100_200 += val;
            }
            val = (Integer) row.get("ms200_300");
            if (null != val) {
                svm.ms200_300 += val;
            }
            val = (Integer) row.get("ms300_500");
            if (null != val) {
                svm.ms300_500 += val;
            }
            val = (Integer) row.get("ms500_700");
            if (null != val) {
                svm.ms500_700 += val;
            }
            val = (Integer) row.get("ms700_1000");
            if (null != val) {
                svm.ms700_1000 += val;
            }
            val = (Integer) row.get("s1_10");
            if (val != null) {
                svm.s1_10 += val;
            }

            val = (Integer) row.get("s10_n");
            if (val != null) {
                svm.s10_n += val;
            }
        }

        // Emits one row per distinct method; because the groups sit in a HashMap, the order of
        // rows is unspecified.
        List<Map<String, Object>> methodsRows = new ArrayList<Map<String, Object>>();
        for (Map.Entry<String, SV> entry : methodStats.entrySet()) {
            String key = entry.getKey();
            SV value = entry.getValue();
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("method", key);
            row.put("invokeCount", value.invokeCount);
            row.put("totalTime", value.totalTime);
            row.put("maxTime", value.maxTime);
            row.put("errorCount", value.errorCount);
            row.put("ms0_10", value.ms0_10);
            row.put("ms10_100", value.ms10_100);
            row.put("ms100_1000", value.ms100_1000);
            row.put("ms100_200", value.ms100_200);
            row.put("ms200_300", value.ms200_300);
            row.put("ms300_500", value.ms300_500);
            row.put("ms500_700", value.ms500_700);
            row.put("ms700_1000", value.ms700_1000);
            row.put("s1_10", value.s1_10);
            row.put("s10_n", value.s10_n);
            methodsRows.add(row);
        }

        Map<String, List<Map<String, Object>>> result = new HashMap<String, List<Map<String, Object>>>();
        // All per-method rows go under the single key "method".
        result.put("method", methodsRows);
        return result;
    }

    /**
     * Mutable accumulator for one method: every field starts at 0 and is summed as an int, except
     * maxTime, which holds a running maximum.
     */
    public static class SV {
        public int invokeCount;
        public int totalTime;
        public int maxTime;
        public int errorCount;
        public int ms0_10;
        public int ms10_100;
        public int ms100_1000;
        public int ms100_200;
        public int ms200_300;
        public int ms300_500;
        public int ms500_700;
        public int ms700_1000;
        public int s1_10;
        public int s10_n;
    }
}
