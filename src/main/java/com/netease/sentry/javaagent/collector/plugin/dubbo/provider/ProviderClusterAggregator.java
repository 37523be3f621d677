/*
 * Keeps one DubboProviderClusterStats per source-cluster name and reports it under the model name
 * "cluster". Each per-cluster harvest row is tagged with its cluster key, and afterHarvest sums
 * all of those rows into a single "total" row. ProviderCollector.onClusterStart reaches the
 * per-cluster stats through onStart.
 */
package com.netease.sentry.javaagent.collector.plugin.dubbo.provider;

import com.netease.sentry.javaagent.collector.api.SinglePrimaryKeyAggregator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProviderClusterAggregator extends SinglePrimaryKeyAggregator<DubboProviderClusterStats> {

    @Override
    public String getModelName() {
        return "cluster";
    }

    @Override
    protected Map<String, Object> constructItemRow(String key, DubboProviderClusterStats value) {
        Map<String, Object> row = value.harvest();
        if (row == null) {
            return null;
        }
        row.put("cluster", key);
        return row;
    }

    @Override
    protected Class<DubboProviderClusterStats> getValueType() {
        return DubboProviderClusterStats.class;
    }

    /**
     * Returns the stats object that the base aggregator keeps for this cluster key.
     */
    public DubboProviderClusterStats onStart(String clusterName) {
        return getValue(clusterName);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, List<Map<String, Object>>> afterHarvest(List<Map<String, Object>> collected) {
        if (collected == null || collected.isEmpty()) {
            return null;
        }
        SV totalStats = new SV();
        for (Map<String, Object> row : collected) {
            Integer invokeCount = (Integer) row.get("invokeCount");
            if (invokeCount != null) {
                totalStats.invokeCount += invokeCount;
            }
            Integer totalTime = (Integer) row.get("totalTime");
            if (totalTime != null) {
                totalStats.totalTime += totalTime;
            }
            Integer errorCount = (Integer) row.get("errorCount");
            if (errorCount != null) {
                totalStats.errorCount += errorCount;
            }
            Integer ms0_10 = (Integer) row.get("ms0_10");
            if (ms0_10 != null) {
                totalStats.ms0_10 += ms0_10;
            }
            Integer ms10_100 = (Integer) row.get("ms10_100");
            if (ms10_100 != null) {
                totalStats.ms10_100 += ms10_100;
            }
            Integer ms100_1000 = (Integer) row.get("ms100_1000");
            if (ms100_1000 != null) {
                totalStats.ms100_1000 += ms100_1000;
            }
            Integer s1_10 = (Integer) row.get("s1_10");
            if (s1_10 != null) {
                totalStats.s1_10 += s1_10;
            }
            Integer s10_n = (Integer) row.get("s10_n");
            if (s10_n != null) {
                totalStats.s10_n += s10_n;
            }

        }

        List<Map<String, Object>> totalRows = new ArrayList<Map<String, Object>>();
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("invokeCount", totalStats.invokeCount);
        row.put("totalTime", totalStats.totalTime);
        row.put("errorCount", totalStats.errorCount);
        row.put("ms0_10", totalStats.ms0_10);
        row.put("ms10_100", totalStats.ms10_100);
        row.put("ms100_1000", totalStats.ms100_1000);
        row.put("s1_10", totalStats.s1_10);
        row.put("s10_n", totalStats.s10_n);
        totalRows.add(row);
        Map<String, List<Map<String, Object>>> result = new HashMap<String, List<Map<String, Object>>>();
        result.put("total", totalRows);
        return result;
    }

    /**
     * Mutable accumulator for the totals, with one int per counter and latency bucket, each
     * starting at zero.
     */
    public static class SV {
        public int invokeCount;

        public int totalTime;

        public int errorCount;

        public int ms0_10 = 0;

        public int ms10_100 = 0;

        public int ms100_1000 = 0;

        public int s1_10 = 0;

        public int s10_n = 0;
    }

}
