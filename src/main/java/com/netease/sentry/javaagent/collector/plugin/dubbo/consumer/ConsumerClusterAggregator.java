/*
 * Keeps one DubboConsumerClusterStats per target cluster name and reports them under the model
 * name "cluster". The collector calls onStart on every invocation to get the stats object for a
 * cluster. At harvest, each stats object becomes a row tagged with its cluster. afterHarvest then
 * sums all rows into a single "total" row.
 */
package com.netease.sentry.javaagent.collector.plugin.dubbo.consumer;

import com.netease.sentry.javaagent.collector.api.SinglePrimaryKeyAggregator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsumerClusterAggregator extends SinglePrimaryKeyAggregator<DubboConsumerClusterStats> {
    @Override
    public String getModelName() {
        return "cluster";
    }

    @Override
    protected Map<String, Object> constructItemRow(String key, DubboConsumerClusterStats value) {
        Map<String, Object> v = value.harvest();
        // A null harvest means there is nothing to report for this key, so no row is built for it.
        if (v == null) {
            return null;
        }
        // The key is written back into the harvested map so each row names its cluster.
        v.put("cluster", key);
        return v;
    }

    @Override
    protected Class<DubboConsumerClusterStats> getValueType() {
        return DubboConsumerClusterStats.class;
    }

    public DubboConsumerClusterStats onStart(String cluster) {
        // Unlike the detail aggregator, no start hook runs here; the stats object is only looked
        // up by key.
        return getValue(cluster);
    }

    @Override
    public Map<String, List<Map<String, Object>>> afterHarvest(List<Map<String, Object>> collected) {
        // With no rows, no total is produced at all, rather than a row of zeros.
        if (collected == null || collected.isEmpty()) {
            return null;
        }

        // Missing counters are skipped and present ones are summed. For example, rows with
        // invokeCount 3 and 5 give a total invokeCount of 8. Values are cast to Integer, so any
        // other type under these keys throws ClassCastException.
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

        // The result maps "total" to a list holding exactly one row with all eight summed
        // counters.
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
     * Mutable accumulator for afterHarvest; every counter starts at zero.
     */
    public static class SV {
        public int invokeCount;
        public int totalTime;
        public int errorCount;
        public int ms0_10;
        public int ms10_100;
        public int ms100_1000;
        public int s1_10;
        public int s10_n;
    }
}
